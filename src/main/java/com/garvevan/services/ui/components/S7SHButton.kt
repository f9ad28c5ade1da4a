/*
 * Draws the app's full-width primary button in the orange theme, with an optional loading state.
 * While loading is true the button is disabled, so onClick cannot fire again until the caller
 * clears the flag. In that state a white rounded badge holding a loading indicator and an 8dp gap
 * are placed before the label.
 */
package com.garvevan.services.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvevan.services.ui.theme.S7SHOrange
import com.garvevan.services.ui.theme.s7shOrangeContent

@Composable
fun S7SHPrimaryButton(
    text: String,
    loading: Boolean = false,
    onClick: () -> Unit
) {
    // Width fills the parent and height is fixed at 51dp; no modifier parameter is taken, so
    // callers size the button only through the surrounding layout.
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier
            .fillMaxWidth()
            .height(51.dp),
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = S7SHOrange,
            contentColor = s7shOrangeContent()
        )
    ) {
        if (loading) {
            // The white surface gives the indicator a contrasting backing against the orange
            // container.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color.White
            ) { ComposableSingletonsS7SHButtonKt.loadingIndicator() }
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = text,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 15.sp
        )
    }
}

/*
 * Shows the full app logo image, scaled to fit a square whose size depends on where it appears.
 */
package com.garvevan.services.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.garvevan.services.R

@Composable
fun S7SHLogo(splash: Boolean = false, compact: Boolean = false) {
    // splash takes precedence over compact: both true gives 196dp, and neither gives 132dp.
    val height = if (splash) 196.dp else if (compact) 112.dp else 132.dp
    Image(
        painter = painterResource(R.drawable.s7sh_logo_full),
        contentDescription = "شعار شحنك شات",
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .size(height)
            .padding(2.dp)
    )
}

/*
 * Keeps four composable lambdas for the categories screen as vals on one object. Each lambda is
 * built once, when the object is first used, and every read returns that same instance. Three of
 * them draw icons and one draws small placeholder text. The apps icon and the search icon are
 * tinted orange, while the clear icon keeps the default content color.
 */
package com.garvevan.services.feature.categories

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvevan.services.ui.theme.S7SHOrange

/**
 * Holder class for caching Composable singletons in categories screen
 */
internal object ComposableSingletonsS7SHCategoriesScreen {
    
    // Apps icon - Orange Material icon
    val appsIcon: @Composable () -> Unit = @Composable {
        // The padding sits outside the 24dp size, so this icon takes up 10 + 24 + 10 = 44dp on
        // each axis.
        Icon(
            imageVector = Icons.Outlined.Apps,
            contentDescription = null,
            modifier = Modifier
                .padding(10.dp)
                .size(24.dp),
            tint = S7SHOrange
        )
    }
    
    // Search placeholder text - small font
    val searchPlaceholder: @Composable () -> Unit = @Composable {
        Text(
            text = "ابحث عن خدمة في هذا القسم",
            fontSize = 13.sp
        )
    }
    
    // Search icon - Orange Material icon
    val searchIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
            tint = S7SHOrange
        )
    }
    
    // Clear search icon
    val clearSearchIcon: @Composable () -> Unit = @Composable {
        // This is the only icon here with a content description, so screen readers announce it;
        // the others pass null and are treated as decorative.
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "مسح البحث"
        )
    }
}

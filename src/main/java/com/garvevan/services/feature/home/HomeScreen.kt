package com.garvevan.services.feature.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvevan.services.ui.components.S7SHLoadingIndicator
import com.garvevan.services.ui.icons.S7SHIconLibrary
import com.garvevan.services.ui.theme.S7SHOrange
import kotlinx.coroutines.delay

/**
 * The main shell's home page: banners, ticker, categories, social links and trust items, each
 * shown as HomeSettings allows. A category tile or a category banner opens that category by slug;
 * the home data carries no service links, so onOpenService is not called from here yet.
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onOpenCategory: (String) -> Unit,
    onOpenService: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.uiState.collectAsState()
    when (val current = state) {
        HomeUiState.Loading -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            S7SHLoadingIndicator(color = S7SHOrange)
        }
        HomeUiState.Empty -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("لا يوجد محتوى حالياً", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        is HomeUiState.Error -> Column(
            modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(current.message, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = viewModel::retry,
                colors = ButtonDefaults.buttonColors(containerColor = S7SHOrange, contentColor = Color.White),
            ) { Text("إعادة المحاولة") }
        }
        is HomeUiState.Content -> HomeContent(current, onOpenCategory, modifier)
    }
}

/**
 * Sections keep a fixed order: banners, ticker, categories, social, trust. Each is dropped when
 * its switch is off or its list or text is empty, so an enabled section never shows an empty
 * header.
 */
@Composable
private fun HomeContent(
    state: HomeUiState.Content,
    onCategoryClick: (String) -> Unit,
    modifier: Modifier,
) {
    val settings = state.settings
    val uriHandler = LocalUriHandler.current
    // openUri throws when no app can handle the link; runCatching turns that into a tap that does
    // nothing.
    val openLink: (String) -> Unit = { url -> runCatching { uriHandler.openUri(url) } }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (settings.showBanners && state.banners.isNotEmpty()) {
            item("banners") {
                HomeBanners(state.banners, settings.bannerIntervalSeconds) { banner ->
                    val slug = banner.categorySlug
                    val url = banner.externalUrl
                    // The category action is checked first, so a "category" banner without a slug
                    // falls through to its externalUrl. Only "none" stops a banner with a URL from
                    // opening it.
                    if (banner.actionType == "category" && slug != null) onCategoryClick(slug)
                    else if (banner.actionType != "none" && url != null) openLink(url)
                }
            }
        }
        if (settings.showTicker && settings.tickerText.isNotBlank()) {
            item("ticker") { HomeTicker(settings.tickerLabel, settings.tickerText, settings.tickerSpeedSeconds) }
        }
        if (settings.showCategories && state.categories.isNotEmpty()) {
            item("categories-title") { SectionTitle(settings.categoriesTitle, settings.categoriesSubtitle) }
            // Limit first, then rows of three: seven categories with limit 5 give rows of 3 and 2.
            // A negative limit makes take throw.
            state.categories.take(settings.categoriesLimit).chunked(3).forEachIndexed { index, row ->
                item("categories-$index") {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { category ->
                            CategoryTile(category, Modifier.weight(1f)) { onCategoryClick(category.slug) }
                        }
                        // Fillers keep the tiles of a short last row at one-third width: a row of
                        // one gets two spacers.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        if (settings.showSocial && state.socialPlatforms.isNotEmpty()) {
            item("social") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionTitle(settings.socialTitle, null)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        state.socialPlatforms.forEach { platform ->
                            val url = platform.url
                            // A platform without a URL is still shown, but disabled.
                            Surface(
                                onClick = { if (url != null) openLink(url) },
                                enabled = url != null,
                                shape = RoundedCornerShape(12.dp),
                                border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.3f)),
                            ) {
                                Text(
                                    platform.title.ifBlank { platform.id },
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        }
        if (settings.showTrust && state.trustItems.isNotEmpty()) {
            item("trust-title") { SectionTitle(settings.trustTitle, null) }
            state.trustItems.forEach { trust ->
                item("trust-${trust.id}-${trust.title}") {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.18f)),
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(S7SHIconLibrary.vector(trust.iconKey), null, Modifier.size(22.dp), tint = S7SHOrange)
                            Spacer(Modifier.size(10.dp))
                            Text(trust.title, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Pager of banners that turns by itself; a tap hands the banner to onClick.
 */
@Composable
private fun HomeBanners(banners: List<HomeBanner>, intervalSeconds: Int, onClick: (HomeBanner) -> Unit) {
    // The count is read through the lambda, so a changed list resizes the pager.
    val pagerState = rememberPagerState { banners.size }
    // Turns to the next banner every interval, wrapping after the last one.
    LaunchedEffect(banners.size, intervalSeconds) {
        // A single banner never turns.
        if (banners.size < 2) return@LaunchedEffect
        while (true) {
            // A manual swipe does not reset the timer; it restarts only when the count or interval
            // changes. An interval of 5 gives delay(5000).
            delay(intervalSeconds * 1000L)
            // From the last of three pages, (2 + 1) % 3 goes back to page 0.
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % banners.size)
        }
    }
    HorizontalPager(state = pagerState, pageSpacing = 8.dp) { page ->
        val banner = banners[page]
        // Keyed on the URL. Stays null while loading, after a failed load, or with no URL, leaving
        // just the gradient.
        val image by produceState<ImageBitmap?>(null, banner.imageUrl) {
            value = banner.imageUrl?.let { HomeImageCache.load(it) }
        }
        Surface(
            onClick = { onClick(banner) },
            modifier = Modifier.fillMaxWidth().height(150.dp),
            shape = RoundedCornerShape(20.dp),
        ) {
            // Unparsable colours fall back to fixed defaults, so a bad value never stops the
            // banner from drawing.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(listOf(hexColor(banner.backgroundStart, 0xFF35103F), hexColor(banner.backgroundEnd, 0xFF6A1A78)))
                ),
            ) {
                // Drawn between the gradient and the text; Crop fills the 150 dp card.
                image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                Column(Modifier.align(Alignment.CenterStart).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    banner.badge?.let {
                        Text(
                            it,
                            modifier = Modifier.clip(CircleShape).background(S7SHOrange).padding(horizontal = 10.dp, vertical = 2.dp),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(banner.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    banner.subtitle?.let { Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp) }
                }
            }
        }
    }
}

/**
 * Velocity uses integer division in dp per second: a 360 dp screen with speedSeconds 12 gives 30
 * dp/s. Zero or less is treated as 1, which avoids dividing by zero.
 */
@Composable
private fun HomeTicker(label: String, text: String, speedSeconds: Int) {
    // The text crosses one screen width in speedSeconds.
    val velocity = (LocalConfiguration.current.screenWidthDp / speedSeconds.coerceAtLeast(1)).dp
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = S7SHOrange.copy(alpha = 0.10f),
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(S7SHOrange).padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.size(8.dp))
            // weight(1f) keeps the label at its own width and gives the marquee the rest;
            // Int.MAX_VALUE iterations keep it scrolling.
            Text(
                text,
                modifier = Modifier.weight(1f).basicMarquee(iterations = Int.MAX_VALUE, velocity = velocity),
                maxLines = 1,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun SectionTitle(title: String, subtitle: String?) {
    Column {
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        // A null or blank subtitle adds no line.
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun CategoryTile(category: HomeCategory, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, S7SHOrange.copy(alpha = 0.22f)),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(S7SHIconLibrary.vector(category.iconKey), null, Modifier.size(28.dp), tint = S7SHOrange)
            // Long names and descriptions are cut to two lines with an ellipsis.
            Text(category.name, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (category.description.isNotBlank()) {
                Text(
                    category.description,
                    fontSize = 10.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** "#RRGGBB" or "#AARRGGBB"; anything else gives the fallback colour. */
private fun hexColor(value: String, fallback: Long): Color =
    runCatching { Color(android.graphics.Color.parseColor(value.trim())) }.getOrElse { Color(fallback) }

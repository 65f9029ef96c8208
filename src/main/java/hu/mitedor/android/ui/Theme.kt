/*
 * Builds the app's Material 3 look: a private palette of parchment, bark, leather, brass and rust
 * tones feeds the light-only Pergamen scheme, a typography with serif headings is derived from the
 * M3 defaults, and MitedorTheme applies both to its content. The public colours and TabularNumbers
 * are not wired into Pergamen or MitedorTypography, so they take effect only where code names them
 * directly.
 */
package hu.mitedor.android.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Base palette for the main scheme roles; every value is a fully opaque ARGB literal (0xFF alpha
 * byte).
 */
private val Parchment = Color(0xFFF1E1BC)
private val ParchmentDim = Color(0xFFE2CFA6)
private val Bark = Color(0xFF5B3218)
private val BarkDark = Color(0xFF2B1D10)
private val Leather = Color(0xFF8A6034)
private val Brass = Color(0xFFD6B36C)
private val Ink = Color(0xFF302112)
private val Rust = Color(0xFF9B3A22)

/**
 * Extra shades used only for the finer roles: the surface tiers, outlineVariant and the error
 * container pair.
 */
private val ParchmentLift = Color(0xFFF8EFD8)
private val ParchmentSoft = Color(0xFFEBD9B2)
private val ParchmentDeep = Color(0xFFD9C496)
private val LeatherPale = Color(0xFFC4A477)
private val RustPale = Color(0xFFF2CFC4)
private val RustDark = Color(0xFF4A150A)

/**
 * Public and outside the scheme, so a scheme change does not affect where these colours are used.
 */
val Bordo = Color(0xFF8F2B28)
val BordoDark = Color(0xFF6D1F1D)
val GoldHi = Color(0xFFE7C884)
val Chrome = Color(0xFF3B2A17)
val ChromeLift = Color(0xFF4D3820)
val ChromeLine = Color(0xFF24190D)

/**
 * Only a light scheme exists, so MitedorTheme looks the same in dark mode. Roles not listed
 * here keep the M3 light defaults.
 */
val Pergamen: ColorScheme = lightColorScheme(
    primary = Bark,
    onPrimary = Parchment,
    primaryContainer = Leather,
    onPrimaryContainer = Parchment,
    inversePrimary = Brass,
    secondary = Brass,
    onSecondary = Ink,
    secondaryContainer = ParchmentDim,
    onSecondaryContainer = Ink,
    tertiary = Brass,
    onTertiary = BarkDark,
    tertiaryContainer = Brass,
    onTertiaryContainer = BarkDark,
    background = Parchment,
    onBackground = Ink,
    surface = Parchment,
    onSurface = Ink,
    surfaceVariant = ParchmentDim,
    onSurfaceVariant = Ink,
    surfaceTint = Bark,
    inverseSurface = BarkDark,
    inverseOnSurface = Parchment,
    error = Rust,
    onError = Parchment,
    errorContainer = RustPale,
    onErrorContainer = RustDark,
    outline = Leather,
    outlineVariant = LeatherPale,
    scrim = Color(0xFF000000),
    surfaceBright = ParchmentLift,
    surfaceContainer = ParchmentSoft,
    surfaceContainerHigh = ParchmentDim,
    surfaceContainerHighest = ParchmentDeep,
    surfaceContainerLow = Parchment,
    surfaceContainerLowest = ParchmentLift,
    surfaceDim = ParchmentDeep,
)

/**
 * A Pergamen sémára hangolt tipográfia: a címsorok szerifesek, és a
 * titleMedium kivételével félkövérek; a többi stílus az M3 alapértéke.
 */
private val MitedorTypography: Typography = run {
    // Copying a default Typography keeps every style not named below at its M3 value; for the four
    // styles named, only family and weight change, so their sizes and line heights stay at the
    // defaults.
    val alap = Typography()
    alap.copy(
        headlineMedium = alap.headlineMedium.copy(
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Bold,
        ),
        headlineSmall = alap.headlineSmall.copy(
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Bold,
        ),
        titleLarge = alap.titleLarge.copy(
            fontFamily = FontFamily.Serif,
            fontWeight = FontWeight.Bold,
        ),
        titleMedium = alap.titleMedium.copy(
            fontFamily = FontFamily.Serif,
        ),
    )
}

/** Egyforma szélességű számjegyek: monospace betű, 13 sp. */
val TabularNumbers: TextStyle = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 13.sp,
)

/**
 * Content reads these values through MaterialTheme.colorScheme and MaterialTheme.typography;
 * anything composed outside this wrapper gets the M3 defaults instead.
 */
@Composable
fun MitedorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Pergamen, typography = MitedorTypography, content = content)
}

/*
 * Builds one Compose font family from four bundled font files and a Material 3 Typography that
 * applies it to eleven text roles. Each of those roles sets size, line height and weight
 * explicitly. The same four font resources are loaded separately as platform Typefaces in
 * NativeFonts for View-based screens, so changing a file here does not change what those screens
 * draw.
 */
package com.dalredor.nativescreen

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalredor.R

/**
 * Each entry maps one weight to one file. When a style asks for a weight not listed here,
 * Compose's font matching resolves it to one of these four files rather than synthesising a new
 * face.
 */
val DalreDorFontFamily = FontFamily(
    Font(R.font.iranyekanx_regular, FontWeight.Normal),
    Font(R.font.iranyekanx_medium, FontWeight.Medium),
    Font(R.font.iranyekanx_demibold, FontWeight.SemiBold),
    Font(R.font.iranyekanx_bold, FontWeight.Bold),
)

/**
 * Line heights run about 1.5 to 1.7 times the font size; for example, bodyLarge is 15sp text on a
 * 25sp line, a ratio of about 1.67. Only displaySmall tightens letter spacing, by -0.2sp.
 * titleSmall and labelLarge are identical. Any Material role not passed here keeps the library
 * default style, which does not use DalreDorFontFamily.
 */
val dalreDorTypography = Typography(
    displaySmall = TextStyle(
        fontFamily = DalreDorFontFamily,
        fontSize = 28.sp,
        lineHeight = 38.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.2).sp,
    ),
    headlineSmall = TextStyle(
        fontFamily = DalreDorFontFamily,
        fontSize = 22.sp,
        lineHeight = 32.sp,
        fontWeight = FontWeight.Bold,
    ),
    titleLarge = TextStyle(
        fontFamily = DalreDorFontFamily,
        fontSize = 18.sp,
        lineHeight = 28.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    titleMedium = TextStyle(
        fontFamily = DalreDorFontFamily,
        fontSize = 16.sp,
        lineHeight = 25.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    titleSmall = TextStyle(
        fontFamily = DalreDorFontFamily,
        fontSize = 14.sp,
        lineHeight = 22.sp,
        fontWeight = FontWeight.Medium,
    ),
    bodyLarge = TextStyle(
        fontFamily = DalreDorFontFamily,
        fontSize = 15.sp,
        lineHeight = 25.sp,
        fontWeight = FontWeight.Normal,
    ),
    bodyMedium = TextStyle(
        fontFamily = DalreDorFontFamily,
        fontSize = 14.sp,
        lineHeight = 23.sp,
        fontWeight = FontWeight.Normal,
    ),
    bodySmall = TextStyle(
        fontFamily = DalreDorFontFamily,
        fontSize = 12.sp,
        lineHeight = 19.sp,
        fontWeight = FontWeight.Normal,
    ),
    labelLarge = TextStyle(
        fontFamily = DalreDorFontFamily,
        fontSize = 14.sp,
        lineHeight = 22.sp,
        fontWeight = FontWeight.Medium,
    ),
    labelMedium = TextStyle(
        fontFamily = DalreDorFontFamily,
        fontSize = 13.sp,
        lineHeight = 21.sp,
        fontWeight = FontWeight.Medium,
    ),
    labelSmall = TextStyle(
        fontFamily = DalreDorFontFamily,
        fontSize = 11.sp,
        lineHeight = 18.sp,
        fontWeight = FontWeight.Normal,
    ),
)

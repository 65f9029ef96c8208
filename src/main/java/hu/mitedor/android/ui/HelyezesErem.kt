/*
 * Draws a pill-shaped rank badge whose look depends only on whether the rank is 1–3. Podium ranks
 * take their gradient from ermeSzinek and their border and text colours from the two private maps
 * keyed by rank. Any other rank uses theme colours, a smaller size and lighter type.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Helyezés-érem. Az 1–3. helyezés érem-színeket kap árnyékkal és fényes peremmel;
 *  a többi semleges, téma-színű ék. */
@Composable
fun HelyezesErem(rank: Int) {
    // Every styling choice below branches on this flag, so zero, negative and ranks above 3 all
    // get the neutral look.
    val podium = rank in 1..3
    val pill = RoundedCornerShape(50)
    // Az érem kitöltése, körvonala és betűszíne a helyezés szerint változik.
    val (c0, c1) = if (podium) ermeSzinek(rank) else MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.surfaceVariant
    // getValue would throw for a missing key, but it is only reached when podium holds, and both
    // maps contain keys 1, 2 and 3.
    val border = if (podium) ErmeSzegely.getValue(rank) else MaterialTheme.colorScheme.outlineVariant
    val textColor = if (podium) ErmeBetu.getValue(rank) else MaterialTheme.colorScheme.onSurface
    Box(
        modifier = Modifier
            .then(if (podium) Modifier.shadow(2.dp, pill) else Modifier)
            .height(if (podium) 30.dp else 26.dp)
            .defaultMinSize(minWidth = if (podium) 30.dp else 26.dp)
            .clip(pill)
            .background(Brush.verticalGradient(listOf(c0, c1)))
            .drawBehind {
                if (podium) { // fényes felső perem — „érem” hatás
                    // The highlight sits 1.5 px below the top edge and is inset by a third of the
                    // height at each end, so it stays clear of the rounded caps. For example, at
                    // 90×120 px it runs from x=30 to x=90.
                    drawLine(Color.White.copy(alpha = .75f), Offset(size.height / 3, 1.5f),
                        Offset(size.width - size.height / 3, 1.5f), strokeWidth = 1.5f)
                }
            }
            .border(1.dp, border, pill)
            .padding(horizontal = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(rank.toString(), color = textColor,
            fontSize = if (podium) 14.sp else 12.5.sp,
            fontWeight = if (podium) FontWeight.ExtraBold else FontWeight.SemiBold,
            style = TabularNumbers)
    }
}

/** Az érem színátmenetének felső és alsó színe helyezés szerint (1, 2, egyéb). */
fun ermeSzinek(rank: Int): Pair<Color, Color> = when (rank) {
    // Rank 3 falls into the else branch, which HelyezesErem reaches only for rank 3.
    1 -> Color(0xFFF0D27A) to Color(0xFFC9A137)
    2 -> Color(0xFFE2E2E2) to Color(0xFFB4B4B4)
    else -> Color(0xFFE0A97B) to Color(0xFFB6764A)
}

/**
 * These keys must cover the whole 1..3 podium range checked in HelyezesErem.
 */
private val ErmeSzegely = mapOf(1 to Color(0xFF8A6C1D), 2 to Color(0xFF8D8D8D), 3 to Color(0xFF8A5530))
private val ErmeBetu = mapOf(1 to Color(0xFF3B2C06), 2 to Color(0xFF2F2F2F), 3 to Color(0xFF331D0D))

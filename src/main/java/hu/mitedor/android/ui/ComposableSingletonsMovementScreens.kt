/*
 * Keeps each reusable composable lambda for the movement and ranking screens in a private
 * top-level val, built once when the file's values are initialized, and exposes it through an
 * internal getter that returns that same instance. The five ranking contents share one shape: an
 * empty row list shows a single EmptyNote, otherwise a full-size LazyColumn emits one entry per
 * row keyed by rank, then listFooter with the loaded row count and the page total, then a 24 dp
 * spacer. The other values are end spacers, two labelMedium texts for RowScope slots and a
 * list-item empty note.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import hu.mitedor.android.R
import hu.mitedor.core.model.AwardsRankingResponse
import hu.mitedor.core.model.KillRankingResponse
import hu.mitedor.core.model.PlayerRankingResponse
import hu.mitedor.core.model.TribeRankingResponse
import hu.mitedor.core.model.WarsRankingResponse

/**
 * Every end spacer is its own instance with the same 24 dp height, so one screen's bottom gap can
 * be changed without touching the others.
 */
private val commandsEndSpacerInstance: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }

/**
 * The RowScope receiver limits this to places that take Row-scoped content. stringResource
 * resolves the text against the current configuration, so it follows the device locale.
 */
private val recallLabelInstance: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.visszahiv), style = MaterialTheme.typography.labelMedium)
}

private val declineLabelInstance: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.hazahiv), style = MaterialTheme.typography.labelMedium)
}

/**
 * This is LazyItemScope content, so it is emitted as one item inside an existing lazy list. The
 * ranking contents below instead show EmptyNote in place of the whole list.
 */
private val emptyDefenseNoteInstance: @Composable LazyItemScope.() -> Unit =
    { EmptyNote(stringResource(R.string.meg_senki_nem_vesztett_egyseget_vedekezesben)) }

private val martyrsEndSpacerInstance: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }

private val awardsEndSpacerInstance: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }

private val awardsRankingContentInstance: @Composable (AwardsRankingResponse) -> Unit = { data ->
    if (data.rows.isEmpty()) {
        EmptyNote(stringResource(R.string.meg_senkinek_nincs_eredmenye))
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Compose rejects a lazy-list key that is used twice, so the ranks in data.rows must
            // be distinct within one response.
            items(data.rows, key = { it.rank }) { row ->
                RankRow(
                    rank = row.rank,
                    name = row.name,
                    metric = stringResource(R.string.ip_eredmeny, row.awards),
                    points = row.points,
                    isMine = row.own,
                    pointsLabel = stringResource(R.string.pont),
                )
            }
            // This is placed after the rows so it sits below the last entry. It gets the number of
            // rows loaded and the server's total, for example 50 and 320.
            listFooter(data.rows.size, data.page.total)
            // Passing the held lambda as the final item adds 24 dp of space below the footer.
            item(content = awardsEndSpacerInstance)
        }
    }
}

private val killsEndSpacerInstance: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }

private val killRankingContentInstance: @Composable (KillRankingResponse) -> Unit = { data ->
    if (data.rows.isEmpty()) {
        EmptyNote(stringResource(R.string.meg_nem_volt_csata))
    } else {
        // This uses the count-based items overload. Per-index keys and content types come from
        // objects built over data.rows, and KillRankItemKey is given the rank selector.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The row itself is KillRankItemContent: defeated attackers and defenders fill the
            // resource's placeholders by position, in this order.
            items(
                data.rows.size,
                KillRankItemKey({ it.rank }, data.rows),
                KillRankItemContentType(KillRankItemDefaultContentType, data.rows),
            ) { index ->
                with(KillRankItemContent(data.rows)) { RankItem(index) }
            }
            // The order is the same as in the awards list: rows first, then the footer, then the
            // spacer.
            listFooter(data.rows.size, data.page.total)
            item(content = killsEndSpacerInstance)
        }
    }
}

private val warsEndSpacerInstance: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }

private val warsRankingContentInstance: @Composable (WarsRankingResponse) -> Unit = { data ->
    if (data.rows.isEmpty()) {
        EmptyNote(stringResource(R.string.nincs_bejegyzett_viszony))
    } else {
        // The layout follows the kill list: count-based items, with key and content-type objects
        // built over the same rows.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The same unique-rank rule applies here. The row is WarRankItemContent: allies and
            // naps in the detail, enemies as the points.
            items(
                data.rows.size,
                WarRankItemKey({ it.rank }, data.rows),
                WarRankItemContentType(WarRankItemDefaultContentType, data.rows),
            ) { index ->
                with(WarRankItemContent(data.rows)) { RankItem(index) }
            }
            // The footer receives the loaded count and the total, just as it does in the other
            // rankings.
            listFooter(data.rows.size, data.page.total)
            item(content = warsEndSpacerInstance)
        }
    }
}

private val playersEndSpacerInstance: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }

private val playerRankingContentInstance: @Composable (PlayerRankingResponse) -> Unit = { data ->
    if (data.rows.isEmpty()) {
        EmptyNote(stringResource(R.string.ures_a_rangsor))
    } else {
        // This is the only ranking that passes nameStyle to RankRow; the others leave it at
        // RankRow's default.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The detail is the village count; the name keeps the player's name style.
            items(data.rows, key = { it.rank }) { row ->
                RankRow(
                    rank = row.rank,
                    name = row.name,
                    metric = stringResource(R.string.ip_falu, row.villages),
                    points = row.points,
                    isMine = row.own,
                    pointsLabel = stringResource(R.string.pont),
                    nameStyle = row.nameStyle,
                )
            }
            listFooter(data.rows.size, data.page.total)
            item(content = playersEndSpacerInstance)
        }
    }
}

private val tribesEndSpacerInstance: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }

private val tribeRankingContentInstance: @Composable (TribeRankingResponse) -> Unit = { data ->
    if (data.rows.isEmpty()) {
        EmptyNote(stringResource(R.string.nincs_meg_egyetlen_klan_sem))
    } else {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Tribes show as "name [tag]" with their member count as the detail.
            items(data.rows, key = { it.rank }) { row ->
                RankRow(
                    rank = row.rank,
                    name = "${row.name} [${row.tag}]",
                    metric = stringResource(R.string.ip_tag, row.members),
                    points = row.points,
                    isMine = false,
                    pointsLabel = stringResource(R.string.pont),
                )
            }
            // The footer and spacer come last here too, so all five ranking lists end the same
            // way.
            listFooter(data.rows.size, data.page.total)
            item(content = tribesEndSpacerInstance)
        }
    }
}

/**
 * Every getter returns its held instance, so each read during recomposition yields the same lambda
 * object rather than a new one.
 */
internal val commandsEndSpacer: @Composable LazyItemScope.() -> Unit
    get() = commandsEndSpacerInstance

internal val recallLabel: @Composable RowScope.() -> Unit
    get() = recallLabelInstance

internal val declineLabel: @Composable RowScope.() -> Unit
    get() = declineLabelInstance

internal val emptyDefenseNote: @Composable LazyItemScope.() -> Unit
    get() = emptyDefenseNoteInstance

internal val martyrsEndSpacer: @Composable LazyItemScope.() -> Unit
    get() = martyrsEndSpacerInstance

internal val awardsEndSpacer: @Composable LazyItemScope.() -> Unit
    get() = awardsEndSpacerInstance

/**
 * Each content lambda takes the whole response and chooses between the empty note and the list on
 * its own. Callers only pass the data.
 */
internal val awardsRankingContent: @Composable (AwardsRankingResponse) -> Unit
    get() = awardsRankingContentInstance

internal val killsEndSpacer: @Composable LazyItemScope.() -> Unit
    get() = killsEndSpacerInstance

internal val killRankingContent: @Composable (KillRankingResponse) -> Unit
    get() = killRankingContentInstance

internal val warsEndSpacer: @Composable LazyItemScope.() -> Unit
    get() = warsEndSpacerInstance

internal val warsRankingContent: @Composable (WarsRankingResponse) -> Unit
    get() = warsRankingContentInstance

internal val playersEndSpacer: @Composable LazyItemScope.() -> Unit
    get() = playersEndSpacerInstance

internal val playerRankingContent: @Composable (PlayerRankingResponse) -> Unit
    get() = playerRankingContentInstance

internal val tribesEndSpacer: @Composable LazyItemScope.() -> Unit
    get() = tribesEndSpacerInstance

internal val tribeRankingContent: @Composable (TribeRankingResponse) -> Unit
    get() = tribeRankingContentInstance

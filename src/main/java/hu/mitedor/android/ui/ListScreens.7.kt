package hu.mitedor.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.Report
import java.time.Instant
import java.time.ZoneId

// a mappaszűrő lehetőségei: mappa kulcsa és a felirat erőforrása
private val ReportFolders = listOf(
    "all" to R.string.osszes, "raid" to R.string.recept_raid,
    "mythic_plus" to R.string.recept_mlis,
    "delves" to R.string.recept_delves, "pvp" to R.string.recept_pvp,
    "reagents" to R.string.recept_reagens, "archive" to R.string.recept_archivum)

@Composable
fun ReportsScreen(vm: GameViewModel) {
    val resource by vm.reports.collectAsState()
    val open by vm.openReport.collectAsState()
    val detail by vm.detail.collectAsState()
    // a megnyitott jelentés nézete váltja a listát
    open?.let { report ->
        ReportDetail(report, vm)
        // The open report is checked first, so it wins over the pending view and the list.
        // Returning ends this composition with only the detail shown.
        return
    }
    // betöltés vagy hiba közben a várakozó nézet látszik
    if (detail.loading || detail.error != null) {
        DetailPending(detail.loading, detail.error) { vm.closeReport() }
        return
    }
    val folder by vm.reportsFolder.collectAsState()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // mappaszűrő chip-sor
        FolderChips(folder, ReportFolders, vm::showReportsFolder)
        ResourceFrame(resource, { vm.refreshCurrent() }, stringResource(R.string.nincs_betoltott_jelentes)) { data ->
            if (data.items.isEmpty()) EmptyNote(stringResource(R.string.ebben_a_mappaban_nincs_jelentes))
            else {
                // The zone is captured once per composition lifetime, so a later system zone
                // change is not picked up here.
                val zone = remember { ZoneId.systemDefault() }
                val now = vm.clock.now()
                // This is the current year in the same zone used for grouping, and each day header
                // receives it.
                val year = Instant.ofEpochSecond(now).atZone(zone).year
                // Grouping reruns only when the items change or the clock crosses a minute
                // boundary, since `now` is in epoch seconds; 120 and 179 both give key 2, 180
                // gives 3.
                val groups = remember(data.items, now / 60) { jelentesNapokra(data.items, now, zone) }
                // a törlés gomb csak akkor kell, ha van törölhető jelentés; az «all» nézetben
                // az archivált jelentések nem számítanak
                val deletable = data.items.any { !(folder == "all" && it.folder == "archive") }
                // This is plain `remember`, so an open dialog closes on configuration change.
                val showDeleteDialog = remember { mutableStateOf(false) }
                Column(Modifier.fillMaxSize()) {
                    if (deletable) Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        TextButton(onClick = { showDeleteDialog.value = true }) { Text(stringResource(R.string.osszes_torlese)) }
                    }
                    // `weight(1f)` gives the list only the height left under the optional delete
                    // row.
                    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                        // napokra csoportosítva, minden naphoz rögzített fejléc
                        groups.forEach { (nap, items) ->
                            stickyHeader(key = "nap-" + items.first().id) { NapHeader(nap, items, year) }
                            // Row keys must be unique across the whole LazyColumn, so a repeated
                            // id in one load makes Compose throw.
                            items(items, key = { it.id }) { report ->
                                val i = items.indexOf(report)
                                // Severity 3 or an unread report takes the hot tint, which
                                // overrides the stripe.
                                val hot = report.severity == 3 || report.isNew
                                Row(
                                    Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(if (hot) Tint.rowHot else if (i % 2 == 0) Color.Transparent else Tint.rowStripe)
                                        .clickable { vm.openReport(report.id) }
                                        .padding(horizontal = 12.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    ReportBadges(report)
                                    Column(Modifier.weight(1f)) {
                                        // A missing title renders as an empty line, which keeps
                                        // row heights consistent.
                                        Text(report.title ?: "")
                                        // Only null parts are dropped. A blank timestamp is
                                        // skipped, but an empty group or character string still
                                        // adds a separator.
                                        Text(
                                            listOfNotNull(report.guildGroup, report.character,
                                                report.createdAt?.takeIf(String::isNotBlank)?.let { formatAbsoluteTime(it, vm.clock.now(), zone) })
                                                .joinToString("  ·  "),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }
                            }
                        }
                        // térköz a lista végén
                        item { Spacer(Modifier.height(56.dp)) }
                    }
                }
                // megerősítés az összes jelentés törlése előtt
                if (showDeleteDialog.value) AlertDialog(
                    onDismissRequest = { showDeleteDialog.value = false },
                    title = { Text(stringResource(R.string.torles_megerosites)) },
                    text = { Text(stringResource(if (folder == "all") R.string.osszes_jelentes_torlese_q_mind else R.string.osszes_jelentes_torlese_q)) },
                    confirmButton = { TextButton(onClick = {
                        vm.clearReports()
                        showDeleteDialog.value = false
                    }) { Text(stringResource(R.string.igen_torles)) } },
                    dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text(stringResource(R.string.megse)) } }
                )
            }
        }
    }
}

@Composable
private fun NapHeader(nap: JelentesNap, items: List<Report>, year: Int) {
    Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
        .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(22.dp)) { uBadgeTile(Tint.smallGrey, uRune(UNREADGROUPRUNE, "#ffffff")) }
        Spacer(Modifier.width(8.dp))
        Text(jelentesNapHeader(nap, items, year))
    }
}

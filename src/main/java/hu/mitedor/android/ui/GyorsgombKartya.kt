/*
 * Draws the quick-button UI with Jetpack Compose: a compact card that runs each saved button, and
 * a management card that lists buttons, copies their codes, deletes them, imports a code and adds
 * a new one. Both read the same gyorsgombok state from GameViewModel. Every change goes through
 * gyorsgombMuvelet as an action name ("add", "delete" or "import"), a string field map and a
 * success message. gyorsMezok turns the add form's state into that map. The add form is shown, and
 * the import button enabled, only while the button count is below the max held in that state.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.android.uz
import hu.mitedor.core.model.QuickButton
import hu.mitedor.core.model.QuickOption

/** A gyorsgomb-kódok előtagja. */
const val GYORS_KOD_ELOTAG = "KH1."

/** A gomb kiírt neve: a címke, vagy ha az üres, a cím. */
fun gyorsFelirat(b: QuickButton): String = b.label.ifBlank { b.title }

/**
 * A gyorsgomb-művelet mezői: a fajta és a címke, valamint a fajtától függő paraméterek.
 */
fun gyorsMezok(
    fajta: String,
    cimke: String,
    sablon: String = "",
    x: String = "",
    y: String = "",
    parancs: String = "attack",
    egyseg: String = "",
    darab: String = "",
    epulet: String = "",
): Map<String, String> {
    // Every kind starts with kind and a trimmed label; for example gyorsMezok("build", " Bank ",
    // epulet = "b") gives kind=build, label=Bank, building=b.
    val mezok = mutableMapOf<String, String>("kind" to fajta, "label" to cimke.trim())
    when (fajta) {
        "send" -> {
            mezok["template"] = sablon
            // Coordinates and count are trimmed, but template, command, unit and building keys
            // pass through as given.
            mezok["x"] = x.trim()
            mezok["y"] = y.trim()
            mezok["command"] = parancs
        }
        "train" -> {
            mezok["unit"] = egyseg
            // The count stays a string and is not parsed here.
            mezok["count"] = darab.trim()
        }
        "build" -> mezok["building"] = epulet
        else -> Unit // más fajta: nincs paraméter
    }
    // A kind not matched above, such as "daily", yields only kind and label.
    return mezok
}

@Composable
fun GyorsgombSor(vm: GameViewModel, busy: Boolean) {
    // A null state is treated like an empty list.
    val v = vm.gyorsgombok.collectAsState().value
    val gombok = v?.buttons ?: emptyList()
    // With no buttons the card is skipped entirely, so no empty section appears.
    if (gombok.isEmpty()) return
    SectionCard(stringResource(R.string.gyorsgombok), "ui.quest") {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (b in gombok) {
                // Buttons run by id and are disabled while busy is true.
                Gomb(onClick = { vm.gyorsgombFuttat(b.id) }, enabled = !busy) {
                    Text(gyorsFelirat(b), maxLines = 2)
                }
            }
        }
    }
}

@Composable
fun GyorsgombKezeles(vm: GameViewModel, busy: Boolean) {
    // Unlike GyorsgombSor, an empty button list still draws this card, so the user can add or
    // import the first button; only a null state draws nothing.
    val v = vm.gyorsgombok.collectAsState().value ?: return
    val vagolap = LocalClipboardManager.current
    SectionCard(stringResource(R.string.gyorsgombok), "ui.quest") {
        Text(
            stringResource(R.string.gyors_leiras, v.max),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        for (b in v.buttons) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // A gomb neve, alatta a cím, ha külön címke van.
                Column(Modifier.weight(1f)) {
                    Text(gyorsFelirat(b), fontWeight = FontWeight.Bold)
                    // The title gets its own line only under a label, because without a label the
                    // bold line already shows the title.
                    if (b.label.isNotBlank()) {
                        Text(
                            b.title,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // A gomb kódjának vágólapra másolása, majd a gomb törlése.
                TextButton(onClick = { vagolap.setText(AnnotatedString(b.code)) }) { Text(stringResource(R.string.gyors_kod_masol)) }
                // The id goes as a string because the field map is string-typed; copying stays
                // enabled while busy, deleting does not.
                TextButton(onClick = { vm.gyorsgombMuvelet("delete", mapOf("id" to b.id.toString()), uz(R.string.siker_gyors_torolve)) }, enabled = !busy) { Text(stringResource(R.string.gyors_torol)) }
            }
        }
        // With a max of 5, four buttons show the add form and five hide it.
        if (v.buttons.size < v.max) {
            Spacer(Modifier.height(10.dp))
            UjGyorsgomb(vm, busy, v.options.templates, v.options.units, v.options.buildings)
        }
        Spacer(Modifier.height(10.dp))
        // Each edit is trimmed before it is stored, so spaces around a pasted code never reach the
        // import call.
        val importKod = rememberSaveable { mutableStateOf("") }
        Text(stringResource(R.string.gyors_import), style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                importKod.value, { importKod.value = it.trim() },
                placeholder = { Text(GYORS_KOD_ELOTAG) },
                singleLine = true, modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // The field is cleared as soon as the code is handed to the view model.
            Gomb(
                onClick = {
                    vm.gyorsgombMuvelet("import", mapOf("code" to importKod.value), uz(R.string.siker_gyors_felveve))
                    importKod.value = ""
                },
                enabled = !busy && importKod.value.isNotBlank() && v.buttons.size < v.max,
            ) { Text(stringResource(R.string.gyors_import_gomb)) }
        }
    }
}

/** Új gyorsgomb felvétele: fajta, név és a fajtától függő mezők. */
@Composable
private fun UjGyorsgomb(
    vm: GameViewModel,
    busy: Boolean,
    sablonok: List<QuickOption>,
    egysegek: List<QuickOption>,
    epuletek: List<QuickOption>,
) {
    // Every form value uses rememberSaveable, so it survives configuration changes; the form opens
    // on the "build" kind.
    var fajta by rememberSaveable { mutableStateOf("build") }
    var cimke by rememberSaveable { mutableStateOf("") }
    // Default selections take the first option key, or an empty key if the list is empty, and are
    // set only on first composition.
    var sablon by rememberSaveable { mutableStateOf(sablonok.firstOrNull()?.key ?: "") }
    var x by rememberSaveable { mutableStateOf("") }
    var y by rememberSaveable { mutableStateOf("") }
    var parancs by rememberSaveable { mutableStateOf("attack") }
    var egyseg by rememberSaveable { mutableStateOf(egysegek.firstOrNull()?.key ?: "") }
    var darab by rememberSaveable { mutableStateOf("10") }
    var epulet by rememberSaveable { mutableStateOf(epuletek.firstOrNull()?.key ?: "") }

    Text(stringResource(R.string.gyors_uj), style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(4.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each tab sets fajta, which picks the field group drawn below; "daily" has no extra
        // fields.
        for ((kulcs, szoveg) in listOf(
            "send" to R.string.gyors_fajta_kuld,
            "train" to R.string.gyors_fajta_kepez,
            "build" to R.string.gyors_fajta_epit,
            "daily" to R.string.gyors_fajta_napi,
        )) {
            Ful(fajta == kulcs, stringResource(szoveg), { fajta = kulcs })
        }
    }
    Spacer(Modifier.height(6.dp))
    // The label is capped at 30 characters while typing and trimmed only when sent.
    OutlinedTextField(cimke, { cimke = it.take(30) }, label = { Text(stringResource(R.string.gyors_cimke)) }, singleLine = true, modifier = Modifier.fillMaxWidth())

    // Each branch both draws its fields and ends with whether the add button may be enabled.
    val menthetoe = when (fajta) {
        "send" -> {
            // Without templates a send button cannot be saved, so only a note is shown.
            if (sablonok.isEmpty()) {
                Text(stringResource(R.string.gyors_nincs_sablon), style = MaterialTheme.typography.bodySmall)
                false
            } else {
                Valaszto(stringResource(R.string.gyors_sablon), sablonok, sablon) { sablon = it }
                Row(verticalAlignment = Alignment.Top) {
                    // Only digits are kept, up to three; pasting "12a345" gives "123".
                    OutlinedTextField(
                        x, { x = it.filter(Char::isDigit).take(3) }, label = { Text("X") },
                        singleLine = true, modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    Spacer(Modifier.width(8.dp))
                    OutlinedTextField(
                        y, { y = it.filter(Char::isDigit).take(3) }, label = { Text("Y") },
                        singleLine = true, modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Ful(parancs == "attack", stringResource(R.string.gyors_tamadas), { parancs = "attack" })
                    Ful(parancs == "support", stringResource(R.string.gyors_tamogatas), { parancs = "support" })
                }
                // Both coordinates are required; the command always has a value, starting as
                // "attack".
                x.isNotBlank() && y.isNotBlank()
            }
        }
        "train" -> {
            Valaszto(stringResource(R.string.gyors_egyseg), egysegek, egyseg) { egyseg = it }
            // Up to seven digits are kept, so "1,000" becomes "1000"; an empty field disables
            // saving.
            OutlinedTextField(
                darab, { darab = it.filter(Char::isDigit).take(7) }, label = { Text(stringResource(R.string.gyors_darab)) },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            darab.isNotBlank()
        }
        "build" -> {
            Valaszto(stringResource(R.string.gyors_epulet), epuletek, epulet) { epulet = it }
            true
        }
        else -> true // a többi fajta nem visz paramétert
    }
    Spacer(Modifier.height(6.dp))
    // All field values are passed, and gyorsMezok keeps only those the chosen kind uses, so values
    // left over from another tab are not sent.
    Gomb(
        onClick = {
            vm.gyorsgombMuvelet(
                "add",
                gyorsMezok(fajta, cimke, sablon, x, y, parancs, egyseg, darab, epulet),
                uz(R.string.siker_gyors_felveve),
            )
        },
        enabled = !busy && menthetoe,
    ) { Text(stringResource(R.string.gyors_felvesz)) }
}

/** Legördülő választó: a név látszik, a kiválasztott elem kulcsa kerül vissza. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Valaszto(cim: String, lista: List<QuickOption>, valasztott: String, onValaszt: (String) -> Unit) {
    // Each picker keeps its own open state, saved across recreation.
    var nyitva by rememberSaveable { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = nyitva, onExpandedChange = { nyitva = it }) {
        // The field shows the name of the option whose key matches valasztott, or nothing if none
        // matches; it is read-only, so only the menu changes the choice.
        OutlinedTextField(
            value = lista.firstOrNull { it.key == valasztott }?.name ?: "",
            onValueChange = {},
            readOnly = true,
            label = { Text(cim) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(nyitva) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = true),
        )
        ExposedDropdownMenu(expanded = nyitva, onDismissRequest = { nyitva = false }) {
            for (o in lista) {
                // A choice reports the option's key, not its name, and closes the menu.
                DropdownMenuItem(text = { Text(o.name) }, onClick = { onValaszt(o.key); nyitva = false })
            }
        }
    }
}

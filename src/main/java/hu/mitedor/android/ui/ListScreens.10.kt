package hu.mitedor.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.Color
import hu.mitedor.android.ActionState
import hu.mitedor.android.DetailState
import hu.mitedor.android.GameViewModel
import hu.mitedor.core.model.BuildingRow
import hu.mitedor.core.model.BuildingsResponse
import hu.mitedor.core.model.MailMessage
import hu.mitedor.core.model.MailResponse
import hu.mitedor.core.model.Report
import hu.mitedor.core.model.ReportsResponse
import hu.mitedor.core.model.UnitsResponse
import hu.mitedor.core.net.ServerClock
import hu.mitedor.core.repo.ResourceState
import hu.mitedor.core.repo.SessionState

// Readers and writers behind the screens' state holders, the compose-mail submit step,
// and the restart entries that run each screen again with the given change flags.
private fun buildingsAction(state: State<ActionState>): ActionState = state.value
/**
 * These readers take the State itself and read value on each call. The read therefore happens
 * inside whichever composition or snapshot calls them and is tracked there, not where the holder
 * was created.
 */
internal fun buildingsItemAction(state: State<ActionState>): ActionState = state.value
private fun buildingsResource(state: State<ResourceState<BuildingsResponse>>): ResourceState<BuildingsResponse> = state.value
internal fun buildingsFolder(state: State<String>): String = state.value
/**
 * Writes through longValue, so the Long is stored without boxing. setUnitsTick does the same.
 */
private fun setEpitesSavValue(setter: MutableLongState, value: Long) { setter.longValue = value }
private fun unitsResource(state: State<ResourceState<UnitsResponse>>): ResourceState<UnitsResponse> = state.value
private fun unitsAction(state: State<ActionState>): ActionState = state.value
private fun unitsNestedAction(state: State<ActionState>): ActionState = state.value
internal fun unitsItemAction(state: State<ActionState>): ActionState = state.value
private fun unitsSession(state: State<SessionState>): SessionState = state.value
private fun setUnitsTick(setter: MutableLongState, value: Long) { setter.longValue = value }
private fun reportsResource(state: State<ResourceState<ReportsResponse>>): ResourceState<ReportsResponse> = state.value
private fun reportsSelected(state: State<Report>): Report = state.value
private fun mailResource(state: State<ResourceState<MailResponse>>): ResourceState<MailResponse> = state.value
private fun mailAction(state: State<ActionState>): ActionState = state.value
private fun mailSelected(state: State<MailMessage>): MailMessage = state.value
private fun reportsFolder(state: State<String>): String = state.value
private fun reportsDetail(state: State<DetailState>): DetailState = state.value
private fun mailDetail(state: State<DetailState>): DetailState = state.value
internal fun mailFolder(state: State<String>): String = state.value
private fun composeMailRecipient(state: MutableState<String>): String = state.value
private fun composeMailSubject(state: MutableState<String>): String = state.value
private fun composeMailBody(state: MutableState<String>): String = state.value
/**
 * Each setter replaces the whole string. Trimming happens only in submitComposeMail.
 */
private fun setComposeMailRecipient(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeMailSubject(state: MutableState<String>, value: String) { state.value = value }
private fun setComposeMailBody(state: MutableState<String>, value: String) { state.value = value }

/**
 * Trims each field before handing it on, so "  Bob " is sent as "Bob" and a whitespace-only
 * subject arrives as an empty string. Arguments go in recipient, subject, body order, matching
 * submit's parameters, and the three holders keep their untrimmed text.
 */
private fun submitComposeMail(
    submit: (String, String, String) -> Unit,
    recipient: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
) {
    submit(
        composeMailRecipient(recipient).trim(),
        composeMailSubject(subject).trim(),
        composeMailBody(body).trim(),
    )
}

private fun restartAproGomb(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    content: (Color, Composer, Int) -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // Runs AproGomb again with the same arguments. `changed or 1` sets the lowest bit of the
    // caller's change flags before updateChangedFlags adjusts them for this call, so the rerun
    // does not reuse the previous flags as they stood. Every restart entry below follows this same
    // pattern.
    AproGomb(label, enabled, onClick, content, composer, updateChangedFlags(changed or 1))
}

private fun restartBefejezGomb(
    cost: Int,
    available: Int,
    enabled: Boolean,
    onClick: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    BefejezGomb(cost, available, enabled, onClick, composer, updateChangedFlags(changed or 1))
}

private fun restartBuildingItem(
    row: BuildingRow,
    enabled: Boolean,
    onClick: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    BuildingItem(row, enabled, onClick, composer, updateChangedFlags(changed or 1))
}

private fun restartBuildingsScreen(vm: GameViewModel, changed: Int, composer: Composer, force: Int) {
    BuildingsScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartComposeMail(
    visible: Boolean,
    onSubmit: (String, String, String) -> Unit,
    onDismiss: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    ComposeMail(visible, onSubmit, onDismiss, composer, updateChangedFlags(changed or 1))
}

private fun restartEgysegCsoportFejlec(title: String, changed: Int, composer: Composer, force: Int) {
    EgysegCsoportFejlec(title, composer, updateChangedFlags(changed or 1))
}

private fun restartEpitesSav(clock: ServerClock, start: Long, end: Long, changed: Int, composer: Composer, force: Int) {
    EpitesSav(clock, start, end, composer, updateChangedFlags(changed or 1))
}

/**
 * Same body as restartEpitesSav. Both rerun EpitesSav with the same clock and start/end bounds.
 */
private fun restartEpitesSav2(clock: ServerClock, start: Long, end: Long, changed: Int, composer: Composer, force: Int) {
    EpitesSav(clock, start, end, composer, updateChangedFlags(changed or 1))
}

private fun restartFolderChips(
    selected: String,
    folders: List<Pair<String, Int>>,
    onSelect: (String) -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    FolderChips(selected, folders, onSelect, composer, updateChangedFlags(changed or 1))
}

private fun restartMailScreen(model: GameViewModel, changed: Int, composer: Composer, force: Int) {
    MailScreen(model, composer, updateChangedFlags(changed or 1))
}

private fun restartMailScreen2(model: GameViewModel, changed: Int, composer: Composer, force: Int) {
    // Same body as restartMailScreen, as its own separate entry.
    MailScreen(model, composer, updateChangedFlags(changed or 1))
}

private fun restartMailScreen3(model: GameViewModel, changed: Int, composer: Composer, force: Int) {
    MailScreen(model, composer, updateChangedFlags(changed or 1))
}

private fun restartReportsScreen(model: GameViewModel, changed: Int, composer: Composer, force: Int) {
    ReportsScreen(model, composer, updateChangedFlags(changed or 1))
}

private fun restartReportsScreen2(model: GameViewModel, changed: Int, composer: Composer, force: Int) {
    ReportsScreen(model, composer, updateChangedFlags(changed or 1))
}

private fun restartReportsScreen3(model: GameViewModel, changed: Int, composer: Composer, force: Int) {
    ReportsScreen(model, composer, updateChangedFlags(changed or 1))
}

private fun <T> restartResourceFrame(
    state: ResourceState<T>,
    onRetry: () -> Unit,
    title: String,
    content: (T, Composer, Int) -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // Generic over T, so content receives the same type the ResourceState carries.
    ResourceFrame(state, onRetry, title, content, composer, updateChangedFlags(changed or 1))
}

private fun restartUnitsScreen(model: GameViewModel, changed: Int, composer: Composer, force: Int) {
    UnitsScreen(model, composer, updateChangedFlags(changed or 1))
}

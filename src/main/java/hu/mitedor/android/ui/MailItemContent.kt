/*
 * Renders the mail message at a lazy-list index as a clickable row that opens it through the view
 * model. Unread messages are drawn as active. The folder state is read during composition, so
 * switching folders changes which address the detail line shows.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import hu.mitedor.android.GameViewModel
import hu.mitedor.android.R
import hu.mitedor.core.model.MailMessage

internal class MailItemContent(
    private val items: List<MailMessage>,
    private val vm: GameViewModel,
    private val folder: State<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val m = items[index]
        GameRow(
            icon = "ui.mail",
            title = m.subject.ifBlank { stringResource(R.string.nincs_targy) },
            meta = vm.clock.relativeTime(m.createdAt),
            modifier = Modifier.clickable { vm.showMail(m.id) },
            active = !m.read,
        ) {
            RowDetail(
                if (folder.value == "out") {
                    stringResource(
                        R.string.ip_cimzett,
                        m.to,
                    )
                } else {
                    stringResource(R.string.ip_felado, m.from)
                },
            )
            // The preview keeps the body's first 120 characters and at most two lines; a blank
            // body gets no preview.
            if (m.body.isNotBlank()) RowDetail(m.body.take(120), maxLines = 2)
        }
    }
}

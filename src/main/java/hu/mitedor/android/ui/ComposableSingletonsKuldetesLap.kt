/*
 * Keeps fixed composable lambdas as fields of one object so callers reuse a single instance per
 * field. The LazyItemScope lambdas fill list items: a 24 dp spacer, and an EmptyNote with
 * kuldetes_ures_szuro. The RowScope lambdas put a string-resource Text into a row slot.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope

import hu.mitedor.android.R

internal object ComposableSingletonsKuldetesLap {
  /**
   * Each field is a mutable var, so reassigning one changes what every later caller composes.
   */
  @JvmField
  var endSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(modifier = Modifier.height(24.dp))
  }

  @JvmField
  var highlightedShowLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.kuldetes_mutasd))
  }

  @JvmField
  var highlightedClaimLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.atvesz))
  }

  /**
   * Shows the same label as highlightedShowLabel, but is a separate instance.
   */
  @JvmField
  var cardShowLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.kuldetes_mutasd))
  }

  @JvmField
  var emptyFilterNote: @Composable LazyItemScope.() -> Unit = @Composable {
    EmptyNote(text = stringResource(R.string.kuldetes_ures_szuro))
  }
}

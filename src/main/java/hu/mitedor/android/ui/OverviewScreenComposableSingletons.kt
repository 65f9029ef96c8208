package hu.mitedor.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.mitedor.android.R

/**
 * Each lambda is created once when this object initializes and is then reused, so every parameter
 * receiving it gets the same instance across recompositions.
 */
internal object OverviewScreenComposableSingletons {
  // Label of the "mark all as read" text button.
  val mindOlvasottGomb: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.mind_olvasott)) }

  // Bottom spacing of the overview list.
  val attekintesAlja: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(24.dp)) }

  // Label of the village name field.
  val faluNevCimke: @Composable () -> Unit = { Text(text = stringResource(R.string.a_falu_neve)) }
}

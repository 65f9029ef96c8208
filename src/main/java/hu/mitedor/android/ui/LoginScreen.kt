/*
 * Draws a scrollable sign-in form whose state comes from the view model's form flow. Each text
 * field sends edits back through a view-model callback, and the new value comes back in through
 * that flow. Submitting calls vm.submit with the device name, either from the main button or from
 * the keyboard's Done action; both are gated by vm.canSubmit. The form's registering flag picks
 * the labels and the mode-switch text, busy swaps the button label for a spinner, and a non-null
 * error adds a message panel.
 */
package hu.mitedor.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import hu.mitedor.android.LoginViewModel
import hu.mitedor.android.R
import hu.mitedor.android.szovege

@Composable
fun LoginScreen(vm: LoginViewModel, deviceName: String) {
  // collectAsState recomposes the screen whenever vm.form emits, so every field below reads the
  // same current snapshot rather than holding its own local text state.
  val form by vm.form.collectAsState()

  Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
    // systemBarsPadding and imePadding come before verticalScroll, so the visible area shrinks
    // when the keyboard opens and the lower fields can still be scrolled into view. The trailing
    // padding comes after the scroll, so it applies inside the scrolled content.
    Column(
        Modifier.fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Spacer(Modifier.height(40.dp))
      Image(
          painter = painterResource(R.drawable.logo_mark),
          contentDescription = "Mitedor",
          modifier = Modifier.fillMaxWidth(0.82f),
      )
      Spacer(Modifier.height(4.dp))
      Text(
          stringResource(R.string.epits_gyujts_sereget_hodits),
          color = MaterialTheme.colorScheme.onBackground,
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.bodyMedium,
      )

      Spacer(Modifier.height(32.dp))

      OutlinedTextField(
          value = form.server,
          onValueChange = vm::onServer,
          modifier = Modifier.fillMaxWidth(),
          label = { Text(stringResource(R.string.kiszolgalo_cime)) },
          placeholder = { Text("https://game.example:8818") },
          supportingText = { Text(stringResource(R.string.kiszolgalo_cime_segitseg)) },
          keyboardOptions =
              KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
          singleLine = true,
      )
      Spacer(Modifier.height(12.dp))
      OutlinedTextField(
          value = form.username,
          onValueChange = vm::onUsername,
          modifier = Modifier.fillMaxWidth(),
          label = { Text(stringResource(R.string.jatekosnev)) },
          keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
          singleLine = true,
      )
      Spacer(Modifier.height(12.dp))
      // The label switches on form.registering. The Done key re-checks vm.canSubmit before
      // submitting, which matches the button's enabled state, so the keyboard cannot submit when
      // the button is disabled.
      OutlinedTextField(
          value = form.password,
          onValueChange = vm::onPassword,
          modifier = Modifier.fillMaxWidth(),
          label = { Text(stringResource(if (form.registering) R.string.uj_jelszo else R.string.jelszo)) },
          visualTransformation = PasswordVisualTransformation(),
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
          keyboardActions = KeyboardActions(onDone = { if (vm.canSubmit) vm.submit(deviceName) }),
          singleLine = true,
      )

      // This block, including its Spacer, is composed only when form.error is non-null. The
      // message is turned into text by szovege, using the current context.
      form.error?.let { msg ->
        Spacer(Modifier.height(16.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ) {
          Text(msg.szovege(LocalContext.current), Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
        }
      }

      Spacer(Modifier.height(24.dp))
      // Gomb receives vm.canSubmit as enabled and the same submit call as the Done key. Its
      // content is supplied by the lambda below.
      Gomb(
          enabled = vm.canSubmit,
          modifier = Modifier.fillMaxWidth().height(50.dp),
          onClick = { vm.submit(deviceName) },
      ) {
        // The button's height is fixed at 50dp, so swapping between the spinner and the label does
        // not shift the layout beneath it.
        if (form.busy) {
          CircularProgressIndicator(
              Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary,
          )
        } else {
          Text(stringResource(if (form.registering) R.string.szamlat_nyitok else R.string.belepes), fontWeight = FontWeight.Bold)
        }
      }

      Spacer(Modifier.height(8.dp))
      // The mode switch is disabled while form.busy is true, so registering cannot flip while a
      // submit is pending. Its text shows the mode the user would switch to.
      TextButton(onClick = vm::toggleRegister, enabled = !form.busy) {
        Text(stringResource(if (form.registering) R.string.van_mar_szamlam_belepek else R.string.meg_nincs_szamlam_ujat_nyitok))
      }

      Spacer(Modifier.height(16.dp))
      // This footer text is static and does not depend on the form state.
      Text(
          stringResource(R.string.a_sajat_alairasu_tanusitvanyhoz_a_hibakereso),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          textAlign = TextAlign.Center,
          style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}

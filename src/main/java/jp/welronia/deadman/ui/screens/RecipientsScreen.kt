/*
 * Shows the user's recipients in a Scaffold, with reload in the top bar, a delete button on each
 * card and a floating button for the add dialog. All the screen's values are remembered
 * MutableStates handed to loadRecipients and the helper click classes, which update them from
 * coroutines in the screen's scope. Reload, delete and add therefore work on the same isLoading,
 * recipients and error. Tapping a card passes that recipient to ComposeMessageOnClick with
 * onComposeMessage.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.Recipient
import kotlinx.coroutines.launch

/** 宛先一覧画面。行をタップすると、その宛先のメッセージ作成画面へ */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecipientsScreen(
	onNavigateBack: () -> Unit,
	onComposeMessage: (String) -> Unit
) {
	val app = LocalContext.current.applicationContext as DeadmanApp
	val scope = rememberCoroutineScope()
	val recipients = remember { mutableStateOf<List<Recipient>>(emptyList()) }
	// Starts true, so the spinner shows even before the first load begins.
	val isLoading = remember { mutableStateOf(true) }
	val error = remember { mutableStateOf<String?>(null) }
	val showAddDialog = remember { mutableStateOf(false) }

	// The Unit key runs this once when the screen enters composition. loadRecipients launches into
	// scope itself, so the effect returns at once.
	LaunchedEffect(Unit) {
		loadRecipients(scope, app, isLoading, recipients, error)
	}

	Scaffold(
		topBar = {
			TopAppBar(
				title = { Text("Recipients") },
				// Called, not passed: Compose does not turn a class's composable invoke into the
				// lambda form that navigationIcon expects.
				navigationIcon = { RecipientsScreenBackButton(onNavigateBack)() },
				actions = {
					IconButton(onClick = ReloadRecipientsOnClick(scope, app, isLoading, recipients, error)) {
						Icon(Icons.Default.Refresh, contentDescription = "Reload")
					}
				}
			)
		},
		floatingActionButton = {
			FloatingActionButton(onClick = ShowAddDialogOnClick(showAddDialog)) {
				Icon(Icons.Default.Add, contentDescription = "Add Recipient")
			}
		}
	) { padding ->
		Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
			// The spinner and the error appear above the list rather than instead of it, so old
			// rows stay visible during a reload.
			if (isLoading.value) CircularProgressIndicator()
			error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
			// One snapshot of the list for this pass, so count, keys and index lookups all use the
			// same list.
			val items = recipients.value
			// Room at the end, so that the last row scrolls clear of the Add button
			LazyColumn(contentPadding = PaddingValues(bottom = 80.dp)) {
				// Keys are built from recipient ids, so a row keeps its identity when the list
				// order changes.
				items(
					count = items.size,
					key = RecipientsItemKey({ it.id }, items),
					contentType = RecipientsItemContentType(RecipientsItemDefaultContentType, items)
				) { index ->
					val recipient = items[index]
					Card(
						modifier = Modifier
							.fillMaxWidth()
							.padding(vertical = 4.dp)
							.clickable(onClick = ComposeMessageOnClick(onComposeMessage, recipient))
					) {
						Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
							Column(modifier = Modifier.weight(1f)) {
								// Only a null name falls back to the email.
								Text(recipient.name ?: recipient.email, style = MaterialTheme.typography.titleMedium)
								Text(recipient.email, style = MaterialTheme.typography.bodySmall)
							}
							// Delete gets the same shared states as reload, so its outcome shows
							// through the same spinner, list and error.
							IconButton(onClick = DeleteRecipientOnClick(scope, app, recipient, isLoading, recipients, error)) {
								Icon(Icons.Default.Delete, contentDescription = "Delete ${recipient.email}")
							}
						}
					}
				}
			}
		}
	}

	// The dialog is composed outside the Scaffold and only while the flag is set, so closing it
	// discards its remembered fields.
	if (showAddDialog.value) {
		// onAdd closes the dialog first and then launches AddRecipientAction with the typed values
		// and the shared list states.
		AddRecipientDialog(
			onDismiss = { showAddDialog.value = false },
			onAdd = { email, name ->
				showAddDialog.value = false
				scope.launch(block = AddRecipientAction(app, email, name, scope, isLoading, recipients, error))
			}
		)
	}
}

/** 宛先追加ダイアログ。確定で onAdd(email, name) を呼ぶ */
@Composable
private fun AddRecipientDialog(onDismiss: () -> Unit, onAdd: (String, String?) -> Unit) {
	// Each opening starts with empty fields, because the previous state left composition when the
	// dialog closed.
	val email = remember { mutableStateOf("") }
	val name = remember { mutableStateOf("") }
	AlertDialog(
		onDismissRequest = onDismiss,
		title = { Text("Add Recipient") },
		text = {
			Column {
				// Edits go through AddRecipientDialogEmailChange into the email state that this
				// field shows.
				OutlinedTextField(
					value = email.value,
					onValueChange = AddRecipientDialogEmailChange(email),
					label = { Text("Email") },
					singleLine = true
				)
				// The name field is labelled optional, and onAdd's name parameter is nullable.
				OutlinedTextField(
					value = name.value,
					onValueChange = AddRecipientDialogNameChange(name),
					label = { Text("Name (optional)") },
					singleLine = true
				)
			}
		},
		confirmButton = {
			TextButton(onClick = AddRecipientDialogConfirm(onAdd, email, name)) {
				// AddRecipientDialogConfirm holds the state objects, so it reads what is typed at
				// the moment of the tap.
				Text("Add")
			}
		},
		dismissButton = {
			TextButton(onClick = onDismiss) { Text("Cancel") }
		}
	)
}

package com.fendedor.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.data.model.BusinessExpense
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.viewmodel.DesktopAppState
import java.text.SimpleDateFormat
import java.util.Locale

/** The Expenses screen, shown by DesktopAppShell for DesktopNavTarget.EXPENSES. */
@Composable
fun ExpensesScreen(appState: DesktopAppState) {
    val expenses = appState.expenses
    val df = remember { SimpleDateFormat("dd MMM yyyy", Locale.US) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        ScreenHeader("Expenses", "Total: ₹ " + String.format(Locale.US, "%.2f", expenses.sumOf { it.amount })) {
            Button(onClick = { appState.showAddExpenseDialog = true }, colors = ButtonDefaults.buttonColors(containerColor = FendeDorRed)) { Text("Add Expense") }
        }
        if (expenses.isEmpty()) Text("No expenses recorded.", color = ThemeTextMuted, fontSize = 12.sp)
        val rows = ExpenseItemContent(expenses, df, appState)
        LazyColumn(Modifier.fillMaxSize()) {
            items(expenses.size, ExpensesItemKey({ (it as BusinessExpense).id }, expenses), ExpensesItemContentType(ExpensesDefaultContentType, expenses)) { i ->
                with(rows) { ExpenseRow(i) }
            }
        }
    }

    if (appState.showAddExpenseDialog) {
        var title by remember { mutableStateOf("") }
        var category by remember { mutableStateOf("General") }
        var amount by remember { mutableStateOf("") }
        var notes by remember { mutableStateOf("") }
        val value = amount.toDoubleOrNull()
        FormDialog("Add Expense", confirmEnabled = title.isNotBlank() && value != null && value > 0, onConfirm = {
            appState.addExpense(title.trim(), category.trim().ifBlank { "General" }, value ?: 0.0, notes.trim())
        }, onDismiss = { appState.showAddExpenseDialog = false }) {
            OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(category, { category = it }, label = { Text("Category") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(amount, { amount = it }, label = { Text("Amount (₹)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(notes, { notes = it }, label = { Text("Notes") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
    }
    appState.expenseToDelete?.let { e ->
        ConfirmDialog("Delete Expense", "Delete '${e.title}' (₹ ${String.format(Locale.US, "%.2f", e.amount)})?", onConfirm = { appState.deleteExpense(e.id) }, onDismiss = { appState.expenseToDelete = null })
    }
}

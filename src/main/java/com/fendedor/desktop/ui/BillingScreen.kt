/*
 * Builds the billing screen, which switches between composing a new bill and a register of recent
 * bills, plus the dialogs both tabs open. Every composable reads and writes fields of one
 * DesktopAppState. The product list, cart, totals, reference bill and dialog flags all live there,
 * and this code renders them and forwards clicks to the state's load, save, cancel and delete
 * methods. NewBill puts the product list on the left and the bill on the right. A click on a cart
 * line stores that line's product id, which opens CartLineDialog over it. The cancel and delete
 * dialogs are driven by state flags and are raised from BillingScreen whichever tab is showing.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendedor.desktop.data.model.CartItem
import com.fendedor.desktop.data.model.Invoice
import com.fendedor.desktop.data.model.Product
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.KhataJamaGreen
import com.fendedor.desktop.theme.ThemeBorder
import com.fendedor.desktop.theme.ThemeCardBg
import com.fendedor.desktop.theme.ThemeText
import com.fendedor.desktop.theme.ThemeTextMuted
import com.fendedor.desktop.util.DesktopWhatsAppHelper
import com.fendedor.desktop.viewmodel.DesktopAppState
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Pairs of stored invoice-type code and menu label. The Type menu maps a chosen index back to its
 * code. The label lookup needs billingInvoiceType to be one of these four codes, because first
 * throws when nothing matches.
 */
private val invoiceTypes = listOf("BILL" to "Sale bill", "SALE_RETURN" to "Sales return", "PURCHASE" to "Purchase", "PURCHASE_RETURN" to "Purchase return")
/**
 * Payment modes offered in the Payment menu; the chosen string is stored unchanged in
 * billingPaymentMode.
 */
private val paymentModes = listOf("CASH", "UPI", "CARD", "CREDIT")
/**
 * Formats with two decimals under Locale.US, so the separator is always a dot and there is no
 * digit grouping: 1234.5 gives "₹ 1234.50".
 */
private fun money(v: Double) = "₹ " + String.format(Locale.US, "%.2f", v)

/** The Billing / POS screen: the new bill (products, cart, totals, save) and the register of recent bills. */
@Composable
fun BillingScreen(appState: DesktopAppState) {
    // Selects the tab. It is held only while this screen stays composed, so the screen opens again
    // on New Bill.
    var showRegister by remember { mutableStateOf(false) }
    // Keyed on Unit, so products, customers and recent bills load once each time the screen enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { appState.loadProducts(); appState.loadCustomers(); appState.loadRecentInvoices() }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        ScreenHeader(
            title = if (showRegister) "Bills" else "New Bill",
            subtitle = if (showRegister) "Recent bills: print, share, cancel or delete" else "Ctrl+S save & print • Ctrl+P print"
        ) {
            FilterChip(selected = !showRegister, onClick = { showRegister = false }, label = { Text("New Bill") })
            // Opening the register reloads recent bills, so the count in the chip and the rows
            // include bills saved since the screen opened.
            FilterChip(selected = showRegister, onClick = { showRegister = true; appState.loadRecentInvoices() }, label = { Text("Bills (${appState.recentInvoices.size})") })
            // The query is blanked before the flag is raised because CancelInvoiceDialog copies
            // invoiceToCancelQuery only when it is first composed.
            OutlinedButton(onClick = { appState.invoiceToCancelQuery = ""; appState.showCancelInvoiceDialog = true }) { Text("Cancel a bill") }
        }
        if (showRegister) InvoiceRegister(appState) else NewBill(appState)
    }

    // Both dialogs depend on state rather than on the tab, so they can appear over either the new
    // bill or the register.
    if (appState.showCancelInvoiceDialog) CancelInvoiceDialog(appState)
    // The confirmation stays up while invoiceToDelete is set. Dismissing clears it; confirming
    // only calls deleteInvoice.
    appState.invoiceToDelete?.let { inv ->
        ConfirmDialog(
            title = "Delete bill #${inv.billNumber}?",
            message = "The bill and its lines are removed; its stock and khata effects are reversed.",
            onConfirm = { appState.deleteInvoice(inv) },
            onDismiss = { appState.invoiceToDelete = null }
        )
    }
}

@Composable
private fun NewBill(appState: DesktopAppState) {
    // Holds the product id of the line being edited, or null when no editor is open. Storing the
    // id rather than the CartItem means the dialog always gets the line's current copy from the
    // cart.
    var editingLineId by remember { mutableStateOf<Int?>(null) }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Products
        Column(Modifier.width(260.dp).fillMaxSize()) {
            // Each keystroke stores the query and reloads the product list filtered by it.
            OutlinedTextField(
                value = appState.productSearchQuery,
                onValueChange = { appState.productSearchQuery = it; appState.loadProducts(it) },
                label = { Text("Search products") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            val products = appState.products
            val tile = BillingPOSProductItem(products, appState)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows are keyed by product id, so ids must be unique within the list or
                // LazyColumn rejects the duplicate key.
                items(
                    count = products.size,
                    key = BillingPOSProductKey({ (it as Product).id }, products),
                    contentType = BillingPOSProductContentType(billingPOSProductDefaultContentType, products)
                ) { index -> tile(this, index) }
            }
        }

        // Bill
        Column(Modifier.weight(1f).fillMaxSize().background(ThemeCardBg, RoundedCornerShape(8.dp)).padding(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows the label for the current code. Picking a type clears any linked original
                // bill and refreshes reference suggestions with an empty query, so a previous
                // reference is not carried into the new type.
                Choice("Type", invoiceTypes.first { it.first == appState.billingInvoiceType }.second, invoiceTypes.map { it.second }) { i ->
                    appState.billingInvoiceType = invoiceTypes[i].first
                    appState.clearReferenceInvoice()
                    appState.searchReferenceInvoices("")
                }
                Choice("Payment", appState.billingPaymentMode, paymentModes) { appState.billingPaymentMode = paymentModes[it] }
                SmallField("Date (dd-MM-yyyy)", appState.billingInvoiceDate, Modifier.width(150.dp)) { appState.billingInvoiceDate = it }
                SmallField("Bill no. (blank = next)", appState.billingCustomInvoiceNumber, Modifier.weight(1f)) { appState.billingCustomInvoiceNumber = it }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                val customers = appState.customers
                // The balance shown is the reloaded one: the selection keeps the customer as picked.
                val chosen = appState.selectedBillingCustomer?.let { c -> customers.firstOrNull { it.id == c.id } ?: c }
                // Options are Walk-in followed by every customer, so index 0 means no customer and
                // index i picks customers[i - 1]. The button shows the name with its khata
                // balance.
                Choice("Customer", chosen?.let { "${it.name} (${money(it.khataBalance)})" } ?: "Walk-in", listOf("Walk-in") + customers.map { it.name }) { i ->
                    appState.selectedBillingCustomer = if (i == 0) null else customers[i - 1]
                }
                // A walk-in bill takes a typed name and phone; a chosen customer shows its stored
                // phone instead.
                if (chosen == null) {
                    SmallField("Walk-in name", appState.walkInCustomerName, Modifier.weight(1f)) { appState.walkInCustomerName = it }
                    SmallField("Phone", appState.walkInCustomerPhone, Modifier.width(150.dp)) { appState.walkInCustomerPhone = it }
                } else {
                    Text(chosen.phone, color = ThemeTextMuted, fontSize = 12.sp)
                }
            }
            // The reference row appears only for the two return types.
            if (appState.billingInvoiceType == "SALE_RETURN" || appState.billingInvoiceType == "PURCHASE_RETURN") ReturnReference(appState)

            // Cart
            Spacer(Modifier.height(6.dp))
            // Column weights sum to 1 in both layouts. With GST they are 0.35 + 0.2 + 0.15 + 0.15
            // + 0.15. Without GST, Item grows to 0.45 and Amount to 0.2 to absorb the missing
            // column.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                Text("Item", color = ThemeTextMuted, fontSize = 11.sp, modifier = Modifier.weight(if (appState.isGstEnabled) 0.35f else 0.45f))
                Text("Qty", color = ThemeTextMuted, fontSize = 11.sp, modifier = Modifier.weight(0.2f))
                Text("Rate", color = ThemeTextMuted, fontSize = 11.sp, modifier = Modifier.weight(0.15f))
                if (appState.isGstEnabled) Text("GST", color = ThemeTextMuted, fontSize = 11.sp, modifier = Modifier.weight(0.15f))
                Text("Amount", color = ThemeTextMuted, fontSize = 11.sp, modifier = Modifier.weight(if (appState.isGstEnabled) 0.15f else 0.2f))
            }
            HorizontalDivider(color = ThemeBorder)
            // Copies the cart once, so the count, the keys and the indexed reads below all use the
            // same list during this pass.
            val cart = appState.cart.toList()
            val line = DesktopBillingPosItemContent(cart, appState)
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The empty message and the list share one Box. With no lines the list draws
                // nothing, leaving only the centred text.
                if (cart.isEmpty()) Text("Cart is empty: click a product to add it.", color = ThemeTextMuted, fontSize = 12.sp, modifier = Modifier.align(Alignment.Center))
                LazyColumn {
                    // Lines are keyed by product id, which must be unique across the cart for
                    // LazyColumn to accept the keys.
                    items(
                        count = cart.size,
                        key = BillingPOSLineKey({ (it as CartItem).product.id }, cart),
                        contentType = BillingPOSLineContentType(billingPOSLineDefaultContentType, cart)
                    ) { index ->
                        // A click on the line (outside its buttons) opens its quantity / rate / GST editor.
                        Box(Modifier.clickable { editingLineId = cart[index].product.id }) { with(line) { invoke(index) } }
                    }
                }
            }
            HorizontalDivider(color = ThemeBorder)
            BillFooter(appState)
        }
    }
    // The editor shows only while a line with the stored product id is still in the cart, so
    // removing that line hides the dialog. Closing the dialog resets the id.
    appState.cart.firstOrNull { it.product.id == editingLineId }?.let { CartLineDialog(appState, it) { editingLineId = null } }
}

/** Reference bill of a return: search, suggestions, fill the cart from the original bill. */
@Composable
private fun ReturnReference(appState: DesktopAppState) {
    // Every edit of the original bill number stores it and starts a new reference search with the
    // new text.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        SmallField("Original bill no.", appState.referenceInvoiceNumber, Modifier.weight(1f)) {
            appState.referenceInvoiceNumber = it
            appState.searchReferenceInvoices(it)
        }
        if (appState.isSearchingReference) CircularProgressIndicator(Modifier.size(16.dp), color = FendeDorRed, strokeWidth = 2.dp)
        // Fill from bill sends whatever number is typed, whether or not a suggestion was picked.
        Button(onClick = { appState.autofillFromOriginalInvoice(appState.referenceInvoiceNumber) }, colors = ButtonDefaults.buttonColors(containerColor = FendeDorRed)) { Text("Fill from bill") }
        TextButton(onClick = { appState.clearReferenceInvoice() }) { Text("Clear", color = ThemeTextMuted) }
    }
    // The lookup error and the linked bill are separate fields, so both lines can show at once.
    appState.referenceLookupError?.let { Text(it, color = FendeDorRed, fontSize = 12.sp) }
    appState.linkedOriginalInvoice?.let { Text("Against bill #${it.billNumber} of ${it.customerName} (${money(it.grandTotal)})", color = KhataJamaGreen, fontSize = 12.sp) }
    // Suggestion cards appear in a horizontal row only when the last search returned any; each
    // card is keyed by invoice id.
    val suggestions = appState.referenceSuggestions
    if (suggestions.isNotEmpty()) {
        val card = SuggestionItem(suggestions, appState)
        LazyRow(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                count = suggestions.size,
                key = SuggestionKeyByIndex({ (it as Invoice).id }, suggestions),
                contentType = SuggestionContentType(SuggestionDefaultContentType, suggestions)
            ) { index -> with(card) { invoke(index) } }
        }
    }
}

/** Discount, totals and the save buttons. */
@Composable
private fun BillFooter(appState: DesktopAppState) {
    // Keeps the raw discount text locally, so partial input such as "12." or "" is not rewritten
    // while typing. The state keeps only the parsed number.
    var discountText by remember { mutableStateOf("") }
    // The state resets the discount after a save; the field follows it.
    LaunchedEffect(appState.billingDiscountValue) {
        // Typing "10" sets the value to 10.0; the effect runs, 10.0 equals 10.0, and the text
        // stays. When the state later drops to 0.0, "10" no longer matches and the field clears.
        // Text that does not parse counts as 0.0, so "abc" with a value of 0.0 is left alone.
        if ((discountText.toDoubleOrNull() ?: 0.0) != appState.billingDiscountValue) discountText = ""
    }
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            SmallField("Discount", discountText, Modifier.width(110.dp)) {
                discountText = it
                // Empty or unparseable text is sent as a zero discount.
                appState.billingDiscountValue = it.toDoubleOrNull() ?: 0.0
            }
            // The chips switch between FLAT and PERCENTAGE. The amounts on the right come from the
            // state's cart totals.
            FilterChip(selected = appState.billingDiscountType == "FLAT", onClick = { appState.billingDiscountType = "FLAT" }, label = { Text("₹") })
            FilterChip(selected = appState.billingDiscountType == "PERCENTAGE", onClick = { appState.billingDiscountType = "PERCENTAGE" }, label = { Text("%") })
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
            TotalLine("Sub total", money(appState.cartSubTotal))
            TotalLine("Discount", "- " + money(appState.cartDiscountAmount))
            // The GST line appears only when GST is enabled; the grand total shows in either case.
            if (appState.isGstEnabled) TotalLine("GST", money(appState.cartTotalTax))
            TotalLine("Grand total", money(appState.cartGrandTotal), bold = true)
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both save buttons are disabled while a save is in progress, so they cannot start a
            // second save meanwhile.
            val enabled = !appState.isSavingInvoice
            // completeSaleAndPrint takes a callback. Save & Print passes one that prints the value
            // it receives; plain Save passes one that does nothing.
            Button(onClick = { appState.completeSaleAndPrint { appState.printInvoice(it) } }, enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = FendeDorRed), modifier = Modifier.width(150.dp)) { Text("Save & Print") }
            OutlinedButton(onClick = { appState.completeSaleAndPrint { } }, enabled = enabled, modifier = Modifier.width(150.dp)) { Text("Save") }
            TextButton(onClick = { appState.clearCart() }, modifier = Modifier.width(150.dp)) { Text("Clear cart", color = ThemeTextMuted) }
        }
    }
}

@Composable
private fun TotalLine(label: String, value: String, bold: Boolean = false) {
    // A fixed 240 dp width keeps the labels and amounts of every total line aligned; the bold
    // variant is used for the grand total.
    Row(Modifier.width(240.dp)) {
        Text(label, color = if (bold) ThemeText else ThemeTextMuted, fontSize = if (bold) 15.sp else 12.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
        Text(value, color = if (bold) FendeDorRed else ThemeText, fontSize = if (bold) 15.sp else 12.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}

/** One cart line's quantity and rate, its GST slab (TaxMenuItems) and its removal. */
@Composable
private fun CartLineDialog(appState: DesktopAppState, item: CartItem, onClose: () -> Unit) {
    // The fields start from the line's quantity and rate and are not reset while the dialog stays
    // open.
    var qtyText by remember { mutableStateOf(item.quantity.toString()) }
    var rateText by remember { mutableStateOf(item.customRate.toString()) }
    val qty = qtyText.toDoubleOrNull()
    val rate = rateText.toDoubleOrNull()
    // Apply is enabled only when both fields parse, the quantity is above zero and the rate is
    // zero or more; this is what makes the !! in onConfirm hold. updateCartItemQuantity receives a
    // change, not a new value: quantity 2 edited to 5 sends +3, and edited to 0.5 sends -1.5. The
    // line is then looked up again by product id rather than reused from item, and the rate is
    // written only if such a line still exists.
    FormDialog(
        title = item.product.name,
        confirmLabel = "Apply",
        confirmEnabled = qty != null && qty > 0 && rate != null && rate >= 0,
        onConfirm = {
            appState.updateCartItemQuantity(item, qty!! - item.quantity)
            val i = appState.cart.indexOfFirst { it.product.id == item.product.id }
            if (i >= 0) appState.cart[i] = appState.cart[i].copy(customRate = rate!!)
            onClose()
        },
        onDismiss = onClose
    ) {
        OutlinedTextField(qtyText, { qtyText = it }, label = { Text("Quantity (${item.product.unit})") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(rateText, { rateText = it }, label = { Text("Rate") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (appState.isGstEnabled) {
                val showTaxMenu = remember { mutableStateOf(false) }
                Box {
                    // The button shows the line's tax percentage. The menu entries and their
                    // effect come from TaxMenuItems, which also receives the open flag so it can
                    // close the menu.
                    OutlinedButton(onClick = { showTaxMenu.value = true }) { Text("GST ${item.taxPercentage}%") }
                    DropdownMenu(expanded = showTaxMenu.value, onDismissRequest = { showTaxMenu.value = false }) {
                        with(TaxMenuItems(appState, item, showTaxMenu)) { invoke() }
                    }
                }
            }
            // The removal action is built once per state and line; the button runs it and then
            // closes the dialog.
            val remove = remember(appState, item) { RemoveCartItemAction(appState, item) }
            TextButton(onClick = { remove(); onClose() }) { Text("Remove from bill", color = FendeDorRed) }
        }
    }
}

/** The register: recent bills with print / delete / cancel (InvoiceListItem), share link and WhatsApp. */
@Composable
private fun InvoiceRegister(appState: DesktopAppState) {
    val clipboard = LocalClipboardManager.current
    // When a share link exists, it sits above the table in a selectable row with a copy button.
    appState.latestShareLink?.let { link ->
        Row(Modifier.fillMaxWidth().background(ThemeCardBg, RoundedCornerShape(6.dp)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Link, null, tint = FendeDorRed, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            SelectionContainer(Modifier.weight(1f)) { Text(link, color = ThemeText, fontSize = 12.sp) }
            TextButton(onClick = { clipboard.setText(AnnotatedString(link)) }) { Text("Copy") }
        }
        Spacer(Modifier.height(8.dp))
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Row(Modifier.weight(1f)) {
            listOf("Bill no." to 0.18f, "Type" to 0.14f, "Customer" to 0.24f, "Total" to 0.16f, "Status" to 0.14f, "" to 0.16f).forEach { (h, w) ->
                Text(h, color = ThemeTextMuted, fontSize = 11.sp, modifier = Modifier.weight(w))
            }
        }
        // 72 dp is the two 32 dp buttons plus the 8 dp spacer at the end of each row, so this
        // heading sits above them.
        Text("Share", color = ThemeTextMuted, fontSize = 11.sp, modifier = Modifier.width(72.dp))
    }
    HorizontalDivider(color = ThemeBorder)
    val invoices = appState.recentInvoices
    if (invoices.isEmpty()) Text("No bills yet.", color = ThemeTextMuted, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
    // Each row puts InvoiceListItem's content in the flexible column. The link and WhatsApp
    // buttons are appended outside it.
    val row = InvoiceListItem(invoices, appState)
    LazyColumn(Modifier.fillMaxSize().background(ThemeCardBg)) {
        items(
            count = invoices.size,
            key = InvoiceListKeyByIndex({ (it as Invoice).id }, invoices),
            contentType = InvoiceListContentType(InvoiceListDefaultContentType, invoices)
        ) { index ->
            val inv = invoices[index]
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { row(this@items, index) }
                // The link button calls generateShareLink for this bill. The WhatsApp button hands
                // the bill and the business name to DesktopWhatsAppHelper.
                IconButton(onClick = { appState.generateShareLink(inv) }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Link, "Share link", tint = ThemeTextMuted, modifier = Modifier.size(16.dp))
                }
                IconButton(onClick = { DesktopWhatsAppHelper.shareInvoice(inv, appState.businessProfile.name) }, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Share, "WhatsApp", tint = KhataJamaGreen, modifier = Modifier.size(16.dp))
                }
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}

/** Cancel a bill: find it by number (DesktopCancelInvoiceSearch) or pick it, give a reason. */
@Composable
private fun CancelInvoiceDialog(appState: DesktopAppState) {
    // Search state lives inside the dialog and is dropped when it closes. The query starts from
    // invoiceToCancelQuery only on first composition.
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf(appState.invoiceToCancelQuery) }
    val isSearching = remember { mutableStateOf(false) }
    val searchError = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<Invoice?>(null) }
    var reason by remember { mutableStateOf("") }
    // Each search launches DesktopCancelInvoiceSearch in the dialog's scope with the trimmed query
    // and the holders it fills: the searching flag, the error and the selected bill.
    val search = { scope.launch { DesktopCancelInvoiceSearch(appState, query.value.trim(), isSearching, searchError, selected)(this) } }
    // A query passed in by the caller triggers one search on opening; a blank query waits for
    // Find.
    LaunchedEffect(Unit) { if (query.value.isNotBlank()) search() }
    val chosen = selected.value
    // Confirm needs a chosen bill that is not already cancelled, so chosen!! cannot be null. The
    // reason is passed trimmed and may be empty.
    FormDialog(
        title = "Cancel bill",
        confirmLabel = "Cancel bill",
        confirmEnabled = chosen != null && chosen.status != "CANCELLED",
        onConfirm = { appState.cancelInvoice(chosen!!, reason.trim()) },
        onDismiss = { appState.showCancelInvoiceDialog = false }
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(query.value, { query.value = it }, label = { Text("Bill number") }, singleLine = true, modifier = Modifier.weight(1f))
            if (isSearching.value) CircularProgressIndicator(Modifier.size(16.dp), color = FendeDorRed, strokeWidth = 2.dp)
            else OutlinedButton(onClick = { search() }, enabled = query.value.isNotBlank()) { Text("Find") }
        }
        searchError.value?.let { Text(it, color = FendeDorRed, fontSize = 12.sp) }
        // With nothing chosen, recent bills act as picks. They must not be cancelled and their
        // bill number must contain the trimmed query, ignoring case; only the first five are kept.
        // A blank query matches every bill, so the first five recent ones are listed.
        if (chosen == null) {
            appState.recentInvoices.filter { it.status != "CANCELLED" && it.billNumber.contains(query.value.trim(), ignoreCase = true) }.take(5).forEach { inv ->
                val pick = remember(inv) { DesktopCancelInvoiceSelect(inv, selected, query) }
                Text("#${inv.billNumber} • ${inv.customerName} • ${money(inv.grandTotal)}", color = ThemeText, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = pick).padding(vertical = 4.dp))
            }
        } else {
            Text("#${chosen.billNumber} • ${chosen.type} • ${chosen.customerName} • ${money(chosen.grandTotal)} • ${chosen.status}", color = ThemeText, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            // A bill already marked CANCELLED shows a notice instead of the reason field, and
            // confirm stays disabled.
            if (chosen.status == "CANCELLED") Text("This bill is already cancelled.", color = FendeDorRed, fontSize = 12.sp)
            else {
                Text("Stock and khata of this bill are reversed; the bill stays, marked CANCELLED.", color = ThemeTextMuted, fontSize = 12.sp)
                OutlinedTextField(reason, { reason = it }, label = { Text("Reason") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/** A labelled button that opens a menu of options. */
@Composable
private fun Choice(label: String, value: String, options: List<String>, onSelect: (Int) -> Unit) {
    // Each Choice has its own open flag. A pick closes the menu before reporting the option's
    // index to onSelect.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) { Text("$label: $value", fontSize = 12.sp, maxLines = 1) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEachIndexed { i, option ->
                DropdownMenuItem(text = { Text(option, fontSize = 12.sp) }, onClick = { open = false; onSelect(i) })
            }
        }
    }
}

@Composable
private fun SmallField(label: String, value: String, modifier: Modifier, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(label, fontSize = 11.sp) }, singleLine = true, textStyle = TextStyle(fontSize = 13.sp), modifier = modifier)
}

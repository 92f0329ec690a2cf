/*
 * Draws one customer row of a lazy list. The item at the given index is cast to Customer and
 * compared by id with the state's selected customer. It is shown in a clickable rounded Surface
 * whose background, border width and border color change when it is selected. A click runs
 * CustomerSelectAction for that customer, and KhataCustomerRowContent draws the body from the
 * balance-sign flags.
 */
package com.fendedor.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.fendedor.desktop.data.model.Customer
import com.fendedor.desktop.theme.FendeDorRed
import com.fendedor.desktop.theme.ThemeAccentLight
import com.fendedor.desktop.theme.ThemeBorderSubtle
import com.fendedor.desktop.viewmodel.DesktopAppState

class KhataItemContent(
    private val items: List<Any?>,
    private val state: DesktopAppState
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Every entry reached through this index must be a Customer, or the cast throws
        // ClassCastException.
        val cust = items[index] as Customer
        // Matching by id lets a different object with the same id still count as selected.
        val isSelected        = state.selectedCustomer?.id == cust.id
        // A zero balance sets neither flag: 250 sets isUdhaar, and -250 sets isJama.
        val isUdhaar          = cust.khataBalance > 0
        val isJama            = cust.khataBalance < 0
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = CustomerSelectAction(state, cust)),
            color = if (isSelected) ThemeAccentLight
        else Color(0xFFF8FAFC),
            border = BorderStroke(
                if (isSelected) 1.5.dp else 1.dp,
                if (isSelected) FendeDorRed
        else ThemeBorderSubtle
            ),
            content = { KhataCustomerRowContent(cust, isUdhaar, isJama)() }
        )
    }
}

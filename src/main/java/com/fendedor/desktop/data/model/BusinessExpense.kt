/*
 * One expense record; only title and amount lack defaults, and the date defaults to creation time.
 */
package com.fendedor.desktop.data.model

data class BusinessExpense(
    val id: Int = 0,
    val shopId: Int = 1,
    val title: String,
    val category: String = "General",
    val amount: Double,
    val date: Long = System.currentTimeMillis(),
    val notes: String = ""
)

/*
 * Four fixed credit-age brackets, each pairing a day-range label with descriptive text and a badge
 * colour value.
 */
package com.fendedor.desktop.data.model

enum class AgingBracket(
    val label: String,
    val rangeText: String,
    val badgeColorHex: Long
) {
    SAFE("0-30 Days", "Normal Credit (Surakshit)", 0xFF16A34A),
    MODERATE("31-60 Days", "Reminder Due", 0xFFCA8A04),
    HIGH_RISK("61-90 Days", "High Risk", 0xFFEA580C),
    CRITICAL("90+ Days", "Critical Recovery", 0xFFDC2626)
}

/*
 * Maps a classification code to a default GST percentage, or to null when no default applies. Both
 * lookups trim the input and reject anything shorter than two characters. The goods lookup tries
 * an exact four-character heading before a two-character chapter table. The service lookup tries a
 * four-character heading, then falls back to a blanket 18% for codes starting with 99. No state is
 * shared between calls, because each call builds its tables afresh.
 */
package com.fendedor.desktop.util

/**
 * Looks up default GST rates for HSN and SAC codes.
 */
object DesktopHsnGstMapper {

    fun getGstRateForHsn(hsnCode: String): Double? {
        val cleanHsn = hsnCode.trim()
        // Characters are not checked to be digits, so a non-numeric code misses both tables and
        // yields null.
        if (cleanHsn.length < 2) return null
        
        val firstTwo = cleanHsn.take(2)
        // Codes of two or three characters have no heading, so they go straight to the chapter
        // lookup.
        val heading4 = if (cleanHsn.length >= 4) cleanHsn.take(4) else null

        // Exact heading matches first (higher precision)
        val headingDefaults = mapOf(
            "3004" to 12.0,  // Medicaments
            "6201" to 5.0,   // Men's coats
            "8415" to 28.0,  // AC machines
            "8703" to 28.0,  // Motor cars
            "8517" to 18.0,  // Phones
            "7113" to 3.0,   // Gold jewelry
            "6401" to 18.0,  // Footwear
            "3926" to 18.0,  // Plastic articles
            "4819" to 12.0,  // Cartons/packaging
            "0904" to 5.0,   // Spices
            "0713" to 5.0,   // Pulses
            "1006" to 5.0,   // Rice
            "1701" to 5.0,   // Sugar
            "6101" to 5.0,   // Men's overcoats
            "0402" to 5.0,   // Milk/preserved
            "9802" to 18.0,
        )

        // Example: "30049099" gives heading "3004", which is listed, so 12.0 is returned and the
        // chapter table is never consulted.
        if (heading4 != null && headingDefaults.containsKey(heading4)) {
            return headingDefaults[heading4]
        }

        // Chapter-level fallback defaults
        val gstDefaults = mapOf(
            "01" to 0.0, "02" to 0.0, "03" to 5.0, "04" to 5.0, "05" to 5.0,
            "06" to 0.0, "07" to 0.0, "08" to 0.0, "09" to 5.0, "10" to 0.0,
            "11" to 0.0, "12" to 5.0, "13" to 18.0, "14" to 5.0, "15" to 5.0,
            "16" to 12.0,"17" to 5.0, "18" to 18.0,"19" to 18.0,"20" to 12.0,
            "21" to 18.0,"22" to 18.0,"23" to 5.0, "24" to 28.0,"25" to 5.0,
            "26" to 5.0, "27" to 18.0,"28" to 18.0,"29" to 18.0,"30" to 12.0,
            "31" to 5.0, "32" to 18.0,"33" to 18.0,"34" to 18.0,"35" to 18.0,
            "36" to 18.0,"37" to 18.0,"38" to 18.0,"39" to 18.0,"40" to 18.0,
            "41" to 5.0, "42" to 18.0,"43" to 18.0,"44" to 12.0,"45" to 18.0,
            "46" to 12.0,"47" to 12.0,"48" to 12.0,"49" to 12.0,"50" to 5.0,
            "51" to 5.0, "52" to 5.0, "53" to 5.0, "54" to 5.0, "55" to 5.0,
            "56" to 12.0,"57" to 12.0,"58" to 12.0,"59" to 12.0,"60" to 12.0,
            "61" to 5.0, "62" to 5.0, "63" to 5.0, "64" to 18.0,"65" to 18.0,
            "66" to 12.0,"67" to 18.0,"68" to 18.0,"69" to 18.0,"70" to 18.0,
            "71" to 3.0, "72" to 18.0,"73" to 18.0,"74" to 18.0,"75" to 18.0,
            "76" to 18.0,"78" to 18.0,"79" to 18.0,"80" to 18.0,"81" to 18.0,
            "82" to 18.0,"83" to 18.0,"84" to 18.0,"85" to 18.0,"86" to 18.0,
            "87" to 28.0,"88" to 18.0,"89" to 5.0, "90" to 18.0,"91" to 18.0,
            "92" to 18.0,"93" to 18.0,"94" to 18.0,"95" to 18.0,"96" to 18.0,
            "97" to 12.0,"98" to 18.0
        )

        // Falls back on the chapter prefix. "84713010" has heading "8471", which is not listed, so
        // chapter "84" gives 18.0. A chapter missing from the table, such as "99", yields null.
        return gstDefaults[firstTwo]
    }

    fun getGstRateForSac(sacCode: String): Double? {
        val clean = sacCode.trim()
        if (clean.length < 2) return null
        
        // Known SAC headings
        val sacHeadingDefaults = mapOf(
            "9991" to 18.0,
            "9997" to 5.0,
            
            "9971" to 18.0,
            "9972" to 18.0,
            "9973" to 18.0,
            "9981" to 18.0,
            "9982" to 18.0,
            "9983" to 18.0,
            "9984" to 18.0,
            "9985" to 18.0,
            
            "9963" to 5.0,
            "9964" to 5.0,
            "9965" to 5.0,
            "9967" to 18.0,
            
            "9986" to 12.0,
            "9987" to 18.0,
            "9988" to 12.0,
            "9989" to 18.0,
            "9992" to 18.0,
            "9993" to 18.0,
            "9994" to 18.0,
            "9995" to 18.0,
            "9996" to 18.0,
            "9999" to 18.0
        )
        
        // Example: "999792" takes heading "9997" and gives 5.0, while "9954" is not listed and
        // falls through to the 99 rule below. Codes of two or three characters skip this block, so
        // "996" still gets 18.0 from that prefix rule.
        if (clean.length >= 4) {
            val heading = clean.take(4)
            if (sacHeadingDefaults.containsKey(heading)) return sacHeadingDefaults[heading]
        }
        // Any other service code defaults to 18%
        if (clean.startsWith("99")) return 18.0
        // Only codes that are not prefixed 99 reach this point; for example, "4415" returns null.
        return null
    }
}

/*
 * Inserts a new BusinessProfile row built from the given profile and returns that profile carrying
 * the id the database generated for it. The work runs on the IO dispatcher with a connection that
 * use closes afterwards. The single INSERT lists 43 columns and binds its placeholders strictly in
 * column order through a running index: first the 16 text fields, then 27 display flags stored as
 * integers.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.BusinessProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The INSERT names no id column, so the database assigns the row id and whatever id the passed
 * profile holds never reaches the row.
 */
internal suspend fun DesktopRepository.createShopDb(profile: BusinessProfile): BusinessProfile {
    return withContext(Dispatchers.IO) {
        DesktopDatabase.getConnection().use { db ->
            val stmt = db.prepareStatement("""
                INSERT INTO BusinessProfile (
                    name, address, phone, email, gstin, upiId, invoicePrefix, invoiceTerms,
                    bankAccountNumber, bankIfsc, bankHolderName, logoUri, signatureUri,
                    shopkeeperName, printPageSize, invoiceTemplate,
                    showShopAddress, showShopPhone, showShopEmail, showShopGstin,
                    showCustomerAddress, showCustomerPhone, showCustomerGstin,
                    showItemHsn, showItemSku, showGstColumn, showGstSplit, showItemDiscount,
                    showDiscountRow, showTermsSection, showLogoOnInvoice, showBankDetailsOnInvoice,
                    showInvoiceDate, showInvoiceTime, showQrOnInvoice,
                    showProductPurchasePrice, showProductTax, showProductHsn, showProductSku,
                    showProductCategory, showServiceSac, showServiceRates, showServiceStaff
                )
                VALUES (
                    ?, ?, ?, ?, ?, ?, ?, ?,
                    ?, ?, ?, ?, ?,
                    ?, ?, ?,
                    ?, ?, ?, ?,
                    ?, ?, ?,
                    ?, ?, ?, ?, ?,
                    ?, ?, ?, ?,
                    ?, ?, ?,
                    ?, ?, ?, ?,
                    ?, ?, ?, ?
                );
            """.trimIndent(), java.sql.Statement.RETURN_GENERATED_KEYS)

            // JDBC parameters start at 1, and each set call takes the next placeholder. Adding or
            // moving a column means putting the matching set call at the same position as in the
            // column list; otherwise every later value lands one column off.
            var pIdx = 1
            stmt.setString(pIdx++, profile.name)
            stmt.setString(pIdx++, profile.address)
            stmt.setString(pIdx++, profile.phone)
            stmt.setString(pIdx++, profile.email)
            stmt.setString(pIdx++, profile.gstin)
            stmt.setString(pIdx++, profile.upiId)
            // A blank prefix such as "" or "   " is stored as DL-, so a new shop always gets a
            // non-blank invoicePrefix; the other text fields are stored as given.
            stmt.setString(pIdx++, profile.invoicePrefix.ifBlank { "DL-" })
            stmt.setString(pIdx++, profile.invoiceTerms)
            stmt.setString(pIdx++, profile.bankAccountNumber)
            stmt.setString(pIdx++, profile.bankIfsc)
            stmt.setString(pIdx++, profile.bankHolderName)
            stmt.setString(pIdx++, profile.logoUri)
            stmt.setString(pIdx++, profile.signatureUri)
            stmt.setString(pIdx++, profile.shopkeeperName)
            stmt.setString(pIdx++, profile.printPageSize)
            stmt.setString(pIdx++, profile.invoiceTemplate)
            // Each Boolean is stored as integer 1 or 0, so showShopAddress = false stores 0.
            stmt.setInt(pIdx++, if (profile.showShopAddress) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showShopPhone) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showShopEmail) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showShopGstin) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showCustomerAddress) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showCustomerPhone) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showCustomerGstin) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showItemHsn) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showItemSku) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showGstColumn) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showGstSplit) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showItemDiscount) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showDiscountRow) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showTermsSection) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showLogoOnInvoice) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showBankDetailsOnInvoice) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showInvoiceDate) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showInvoiceTime) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showQrOnInvoice) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showProductPurchasePrice) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showProductTax) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showProductHsn) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showProductSku) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showProductCategory) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showServiceSac) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showServiceRates) 1 else 0)
            stmt.setInt(pIdx++, if (profile.showServiceStaff) 1 else 0)

            stmt.executeUpdate()
            // RETURN_GENERATED_KEYS on the prepared statement makes the driver hand back the new
            // row id here; if no key row comes back, newId falls to 0.
            val rs = stmt.generatedKeys
            val newId = if (rs.next()) rs.getInt(1) else 0
            // copy leaves the caller's profile unchanged and returns a new one that differs only
            // in id.
            profile.copy(id = newId)
        }
    }
}

/*
 * Saves a business profile with one SQLite upsert: a new row is inserted under the profile's id,
 * or, when a row with that id already exists, every other column is overwritten with the new
 * values rather than merged. The work runs on the IO dispatcher, and the connection and statement
 * are closed by use. The 44 placeholders are filled in column order, text settings first and then
 * 27 display flags stored as 1 or 0. The result reports whether the statement changed a row.
 */
package com.fendedor.desktop.data.repository

import com.fendedor.desktop.data.db.DesktopDatabase
import com.fendedor.desktop.data.model.BusinessProfile

/**
 * Returns true when the insert or the conflict update touched at least one row; SQL errors are not
 * caught here, so they reach the caller as exceptions rather than as false.
 */
suspend fun updateBusinessProfileDb(profile: BusinessProfile): Boolean =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // ON CONFLICT(id) needs a primary-key or unique constraint on id, excluded names the row
        // the INSERT tried to add, and id stays out of the SET list because it is the conflict
        // key.
        DesktopDatabase.getConnection().use { conn ->
            val sql = """
        INSERT INTO BusinessProfile (
            id, name, address, phone, email, gstin, upiId, invoicePrefix, invoiceTerms,
            bankAccountNumber, bankIfsc, bankHolderName, logoUri, signatureUri,
            shopkeeperName, printPageSize, invoiceTemplate,
            showShopAddress, showShopPhone, showShopEmail, showShopGstin,
            showCustomerAddress, showCustomerPhone, showCustomerGstin,
            showItemHsn, showItemSku, showGstColumn, showGstSplit, showItemDiscount,
            showDiscountRow, showTermsSection, showLogoOnInvoice, showBankDetailsOnInvoice,
            showInvoiceDate, showInvoiceTime, showQrOnInvoice,
            showProductPurchasePrice, showProductTax, showProductHsn, showProductSku,
            showProductCategory, showServiceSac, showServiceRates, showServiceStaff
        ) VALUES (
            ?, ?, ?, ?, ?, ?, ?, ?, ?,
            ?, ?, ?, ?, ?,
            ?, ?, ?,
            ?, ?, ?, ?,
            ?, ?, ?,
            ?, ?, ?, ?, ?,
            ?, ?, ?, ?,
            ?, ?, ?,
            ?, ?, ?, ?,
            ?, ?, ?, ?
        )
        ON CONFLICT(id) DO UPDATE SET
            name = excluded.name,
            address = excluded.address,
            phone = excluded.phone,
            email = excluded.email,
            gstin = excluded.gstin,
            upiId = excluded.upiId,
            invoicePrefix = excluded.invoicePrefix,
            invoiceTerms = excluded.invoiceTerms,
            bankAccountNumber = excluded.bankAccountNumber,
            bankIfsc = excluded.bankIfsc,
            bankHolderName = excluded.bankHolderName,
            logoUri = excluded.logoUri,
            signatureUri = excluded.signatureUri,
            shopkeeperName = excluded.shopkeeperName,
            printPageSize = excluded.printPageSize,
            invoiceTemplate = excluded.invoiceTemplate,
            showShopAddress = excluded.showShopAddress,
            showShopPhone = excluded.showShopPhone,
            showShopEmail = excluded.showShopEmail,
            showShopGstin = excluded.showShopGstin,
            showCustomerAddress = excluded.showCustomerAddress,
            showCustomerPhone = excluded.showCustomerPhone,
            showCustomerGstin = excluded.showCustomerGstin,
            showItemHsn = excluded.showItemHsn,
            showItemSku = excluded.showItemSku,
            showGstColumn = excluded.showGstColumn,
            showGstSplit = excluded.showGstSplit,
            showItemDiscount = excluded.showItemDiscount,
            showDiscountRow = excluded.showDiscountRow,
            showTermsSection = excluded.showTermsSection,
            showLogoOnInvoice = excluded.showLogoOnInvoice,
            showBankDetailsOnInvoice = excluded.showBankDetailsOnInvoice,
            showInvoiceDate = excluded.showInvoiceDate,
            showInvoiceTime = excluded.showInvoiceTime,
            showQrOnInvoice = excluded.showQrOnInvoice,
            showProductPurchasePrice = excluded.showProductPurchasePrice,
            showProductTax = excluded.showProductTax,
            showProductHsn = excluded.showProductHsn,
            showProductSku = excluded.showProductSku,
            showProductCategory = excluded.showProductCategory,
            showServiceSac = excluded.showServiceSac,
            showServiceRates = excluded.showServiceRates,
            showServiceStaff = excluded.showServiceStaff;
    """.trimIndent()
            // pIdx starts at 1 because JDBC parameters are one-based; the post-increment binds the
            // current slot and then advances, so after the last call it holds 45, one past the
            // 44th placeholder.
            conn.prepareStatement(sql).use { stmt ->
                var pIdx = 1
                // The order of these calls must match the column list exactly: adding a column
                // means adding a name, a placeholder, a SET line and a binding here in the same
                // position, or every later value lands in the wrong column.
                stmt.setInt(pIdx++, profile.id)
                // Text settings fill slots 2 to 17, ending with invoiceTemplate.
                stmt.setString(pIdx++, profile.name)
                stmt.setString(pIdx++, profile.address)
                stmt.setString(pIdx++, profile.phone)
                stmt.setString(pIdx++, profile.email)
                stmt.setString(pIdx++, profile.gstin)
                stmt.setString(pIdx++, profile.upiId)
                stmt.setString(pIdx++, profile.invoicePrefix)
                stmt.setString(pIdx++, profile.invoiceTerms)
                stmt.setString(pIdx++, profile.bankAccountNumber)
                stmt.setString(pIdx++, profile.bankIfsc)
                stmt.setString(pIdx++, profile.bankHolderName)
                stmt.setString(pIdx++, profile.logoUri)
                stmt.setString(pIdx++, profile.signatureUri)
                stmt.setString(pIdx++, profile.shopkeeperName)
                stmt.setString(pIdx++, profile.printPageSize)
                stmt.setString(pIdx++, profile.invoiceTemplate)
                // From here each Boolean flag is bound as 1 or 0, filling slots 18 to 44; e.g.
                // showShopAddress = true binds 1 in slot 18.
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
                // showQrOnInvoice fills slot 36, and the eight flags after it fill slots 37 to 44.
                stmt.setInt(pIdx++, if (profile.showQrOnInvoice) 1 else 0)
                stmt.setInt(pIdx++, if (profile.showProductPurchasePrice) 1 else 0)
                stmt.setInt(pIdx++, if (profile.showProductTax) 1 else 0)
                stmt.setInt(pIdx++, if (profile.showProductHsn) 1 else 0)
                stmt.setInt(pIdx++, if (profile.showProductSku) 1 else 0)
                stmt.setInt(pIdx++, if (profile.showProductCategory) 1 else 0)
                stmt.setInt(pIdx++, if (profile.showServiceSac) 1 else 0)
                stmt.setInt(pIdx++, if (profile.showServiceRates) 1 else 0)
                stmt.setInt(pIdx++, if (profile.showServiceStaff) 1 else 0)
                // executeUpdate returns the driver's change count, and > 0 turns it into the
                // Boolean result.
                stmt.executeUpdate() > 0
            }
        }
    }

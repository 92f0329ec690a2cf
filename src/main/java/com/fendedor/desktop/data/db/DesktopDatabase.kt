/*
 * Keeps one SQLite database file in the user's data folder and opens a new JDBC connection to it
 * for each operation, with foreign keys, a busy timeout and WAL journaling set on each connection.
 * initializeDatabase creates any missing tables, then runs three steps in order: it migrates the
 * schema, removes seeded sample rows when it detects them, and inserts a profile row if none
 * exists. Backup writes a compacted copy with VACUUM INTO and falls back to copying the file.
 * Restore checks the source, overwrites the live file, deletes its WAL side files and reruns
 * initializeDatabase, so an older file gets the current schema.
 */
package com.fendedor.desktop.data.db

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.sql.DriverManager

/**
 * No connection is kept between calls. The only state held across calls is the database file,
 * which is resolved lazily once and reused.
 */
object DesktopDatabase {
    private val dbFile: File by lazy {
        // Where APPDATA is unset, as outside Windows, the home directory is the base instead.
        val appData = System.getenv("APPDATA") ?: System.getProperty("user.home")
        val dir = File(appData, "Fendedor/database")
        // mkdirs creates any missing parent folders too. Its result is ignored, so a folder that
        // cannot be created shows up later as a failed connection.
        if (!dir.exists()) {
            dir.mkdirs()
        }
        File(dir, "fendedor.db")
    }

    /**
     * Reading this triggers the lazy resolution, so it also creates the folder on first read.
     */
    val databasePath: String
        get() = dbFile.absolutePath

    /** Opens a new connection on each read, like getConnection(); every caller closes it with use. */
    val connection: Connection
        /**
         * Java callers see this getter as openConnection(). Under its default JVM name it would
         * clash with the getConnection() function declared below.
         */
        @JvmName("openConnection") get() = getConnection()

    /**
     * Loading the driver class registers it with DriverManager before the connect call. The caller
     * owns the returned connection and must close it.
     */
    fun getConnection(): Connection {
        Class.forName("org.sqlite.JDBC")
        val conn = DriverManager.getConnection("jdbc:sqlite:${dbFile.absolutePath}")
        // foreign_keys and busy_timeout apply only to the connection that sets them, so every new
        // connection runs them again. journal_mode WAL is stored in the file itself.
        try {
            conn.createStatement().use { stmt ->
                stmt.execute("PRAGMA foreign_keys = ON;")
                // A writer blocked by another connection's lock waits up to 10000 ms, that is 10
                // seconds, before the statement fails as busy.
                stmt.execute("PRAGMA busy_timeout = 10000;")
                // In WAL mode, committed changes can sit in fendedor.db-wal and fendedor.db-shm
                // beside the main file. This is why backup checkpoints first and restore deletes
                // those side files.
                stmt.execute("PRAGMA journal_mode = WAL;")
            }
        } catch (e: Exception) {
            // Ignore pragma errors
        }
        return conn
    }

    /**
     * Returns true only when the target file ends up existing and non-empty. It never throws; any
     * failure either falls back to a plain file copy or returns false.
     */
    fun backupDatabaseTo(targetFile: File): Boolean {
        try {
            // VACUUM INTO fails when its target already exists and is not empty, so an old backup
            // at the same path is removed first. The result of delete is not checked.
            if (targetFile.exists()) {
                targetFile.delete()
            }
            // A target with no parent folder makes parentFile null, and the call is then skipped.
            targetFile.parentFile?.mkdirs()
            // The checkpoint moves committed WAL pages into the main file. VACUUM INTO then writes
            // a compacted copy of the database as this connection sees it.
            getConnection().use { conn ->
                conn.createStatement().use { stmt ->
                    stmt.execute("PRAGMA wal_checkpoint(FULL);")
                    // Path goes into an SQL string literal: forward slashes, quotes doubled
                    val normalizedPath = targetFile.absolutePath.replace('\\', '/').replace("'", "''")
                    // Example: C:\Backups\shop's.db becomes 'C:/Backups/shop''s.db' inside the
                    // statement.
                    stmt.execute("VACUUM INTO '$normalizedPath';")
                }
            }
            // A zero-length file counts as failure, even if VACUUM INTO raised no error.
            return targetFile.exists() && targetFile.length() > 0
        } catch (e: Exception) {
            // The fallback copies only the main fendedor.db file, not its -wal or -shm side files,
            // and replaces any existing target.
            try {
                Files.copy(dbFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                return targetFile.exists() && targetFile.length() > 0
            } catch (e2: Exception) {
                // Both paths failed. The exceptions are not reported, and the caller sees only
                // false.
                return false
            }
        }
    }

    /**
     * Returns false and leaves the live database untouched when the source is missing, empty or
     * unreadable as SQLite. Once the copy has run, a later failure still returns false, but the
     * live file has already been replaced.
     */
    fun restoreDatabaseFrom(sourceFile: File): Boolean {
        try {
            // A zero-length source is refused here, before any connection is opened to it.
            if (!sourceFile.exists() || sourceFile.length() == 0L) return false
            // A file that is not an SQLite database fails this read, so it is refused before the
            // live database is overwritten.
            DriverManager.getConnection("jdbc:sqlite:${sourceFile.absolutePath}").use { conn ->
                conn.createStatement().use { it.executeQuery("SELECT COUNT(*) FROM sqlite_master").close() }
            }
            // TRUNCATE checkpoints the live database and shrinks its WAL file to zero bytes before
            // the overwrite. Failures here are ignored, and the restore goes ahead anyway.
            try {
                getConnection().use { conn ->
                    conn.createStatement().use { stmt ->
                        stmt.execute("PRAGMA wal_checkpoint(TRUNCATE);")
                    }
                }
            } catch (e: Exception) {}
            // The live file is overwritten in place, byte for byte, from the source.
            Files.copy(sourceFile.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // The side files belonged to the replaced database. Deleting them keeps SQLite from
            // reading old WAL pages against the restored file.
            File(dbFile.parentFile, "fendedor.db-wal").delete()
            File(dbFile.parentFile, "fendedor.db-shm").delete()
            // Running initialization adds tables and BusinessProfile columns the restored file may
            // lack, purges sample rows and ensures a profile row exists.
            initializeDatabase()
            return true
        } catch (e: Exception) {
            // Any failure, including one thrown by initializeDatabase after the copy, is printed
            // and reported as false.
            e.printStackTrace()
            return false
        }
    }

    /**
     * Safe to call repeatedly, because CREATE TABLE IF NOT EXISTS leaves existing tables as they
     * are, even when their columns differ from these definitions. Only BusinessProfile columns and
     * the Invoice billNumber index are brought up to date afterward, in migrateSchemaIfNeeded.
     */
    fun initializeDatabase() {
        // The thirteen CREATE statements share one statement and each commits on its own. If one
        // throws, the earlier tables stay created and the migration, purge and profile steps are
        // skipped. Only KhataTransaction and InvoiceItem declare foreign keys, both with ON DELETE
        // CASCADE. BusinessProfile and AppLicense take explicit ids instead of AUTOINCREMENT.
        getConnection().use { conn ->
            conn.createStatement().use { stmt ->
                // 1. Customer Table
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS Customer (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        shopId INTEGER DEFAULT 1,
                        name TEXT NOT NULL,
                        phone TEXT,
                        address TEXT,
                        gstin TEXT,
                        khataBalance REAL DEFAULT 0.0,
                        email TEXT
                    );
                """.trimIndent())

                // 2. Khata Transaction Table
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS KhataTransaction (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        shopId INTEGER DEFAULT 1,
                        customerId INTEGER NOT NULL,
                        date INTEGER NOT NULL,
                        type TEXT NOT NULL,
                        amount REAL NOT NULL,
                        description TEXT,
                        invoiceId INTEGER,
                        FOREIGN KEY (customerId) REFERENCES Customer(id) ON DELETE CASCADE
                    );
                """.trimIndent())

                // 3. Product Table
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS Product (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        shopId INTEGER DEFAULT 1,
                        name TEXT NOT NULL,
                        rate REAL NOT NULL,
                        purchasePrice REAL DEFAULT 0.0,
                        taxPercentage REAL DEFAULT 0.0,
                        sku TEXT,
                        hsnCode TEXT,
                        currentStock REAL DEFAULT 0.0,
                        unit TEXT DEFAULT 'piece',
                        type TEXT DEFAULT 'PRODUCT',
                        sacCode TEXT,
                        category TEXT,
                        hourlyRate REAL DEFAULT 0.0,
                        dailyRate REAL DEFAULT 0.0,
                        estimatedTime REAL DEFAULT 0.0,
                        durationUnit TEXT DEFAULT 'Hour',
                        assignedStaff TEXT,
                        isActive INTEGER DEFAULT 1
                    );
                """.trimIndent())

                // 4. Invoice Table
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS Invoice (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        shopId INTEGER DEFAULT 1,
                        billNumber TEXT NOT NULL,
                        customerId INTEGER DEFAULT 0,
                        customerName TEXT NOT NULL,
                        customerPhone TEXT,
                        date INTEGER NOT NULL,
                        subTotal REAL DEFAULT 0.0,
                        discountType TEXT DEFAULT 'FLAT',
                        discountValue REAL DEFAULT 0.0,
                        discountAmount REAL DEFAULT 0.0,
                        taxPercentage REAL DEFAULT 0.0,
                        taxAmount REAL DEFAULT 0.0,
                        cgstAmount REAL DEFAULT 0.0,
                        sgstAmount REAL DEFAULT 0.0,
                        grandTotal REAL DEFAULT 0.0,
                        amountPaid REAL DEFAULT 0.0,
                        balanceDue REAL DEFAULT 0.0,
                        paymentMode TEXT DEFAULT 'CASH',
                        status TEXT DEFAULT 'PAID',
                        type TEXT DEFAULT 'BILL',
                        staffName TEXT,
                        shareToken TEXT,
                        isShareActive INTEGER DEFAULT 0,
                        termsNotes TEXT
                    );
                """.trimIndent())

                // 5. Invoice Item Table
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS InvoiceItem (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        invoiceId INTEGER NOT NULL,
                        shopId INTEGER DEFAULT 1,
                        productId INTEGER DEFAULT 0,
                        productName TEXT NOT NULL,
                        quantity REAL NOT NULL,
                        rate REAL NOT NULL,
                        taxPercentage REAL DEFAULT 0.0,
                        taxAmount REAL DEFAULT 0.0,
                        totalPrice REAL NOT NULL,
                        hsnCode TEXT,
                        sku TEXT,
                        unit TEXT DEFAULT 'piece',
                        itemType TEXT DEFAULT 'PRODUCT',
                        FOREIGN KEY (invoiceId) REFERENCES Invoice(id) ON DELETE CASCADE
                    );
                """.trimIndent())

                // 6. Business Expense Table
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS BusinessExpense (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        shopId INTEGER DEFAULT 1,
                        title TEXT NOT NULL,
                        category TEXT DEFAULT 'General',
                        amount REAL NOT NULL,
                        date INTEGER NOT NULL,
                        notes TEXT
                    );
                """.trimIndent())

                // 7. Business Profile Table
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS BusinessProfile (
                        id INTEGER PRIMARY KEY,
                        name TEXT NOT NULL,
                        address TEXT,
                        phone TEXT,
                        email TEXT,
                        gstin TEXT,
                        upiId TEXT,
                        invoicePrefix TEXT DEFAULT 'DL-',
                        invoiceTerms TEXT DEFAULT 'Thank you for doing business with us!',
                        bankAccountNumber TEXT,
                        bankIfsc TEXT,
                        bankHolderName TEXT,
                        logoUri TEXT DEFAULT '',
                        signatureUri TEXT DEFAULT '',
                        shopkeeperName TEXT DEFAULT '',
                        printPageSize TEXT DEFAULT 'A4',
                        invoiceTemplate TEXT DEFAULT 'Professional',
                        showShopAddress INTEGER DEFAULT 1,
                        showShopPhone INTEGER DEFAULT 1,
                        showShopEmail INTEGER DEFAULT 0,
                        showShopGstin INTEGER DEFAULT 1,
                        showCustomerAddress INTEGER DEFAULT 0,
                        showCustomerPhone INTEGER DEFAULT 1,
                        showCustomerGstin INTEGER DEFAULT 0,
                        showItemHsn INTEGER DEFAULT 0,
                        showItemSku INTEGER DEFAULT 0,
                        showGstColumn INTEGER DEFAULT 0,
                        showGstSplit INTEGER DEFAULT 0,
                        showItemDiscount INTEGER DEFAULT 0,
                        showDiscountRow INTEGER DEFAULT 1,
                        showTermsSection INTEGER DEFAULT 1,
                        showLogoOnInvoice INTEGER DEFAULT 0,
                        showBankDetailsOnInvoice INTEGER DEFAULT 0,
                        showInvoiceDate INTEGER DEFAULT 1,
                        showInvoiceTime INTEGER DEFAULT 0,
                        showQrOnInvoice INTEGER DEFAULT 1,
                        showProductPurchasePrice INTEGER DEFAULT 1,
                        showProductTax INTEGER DEFAULT 1,
                        showProductHsn INTEGER DEFAULT 1,
                        showProductSku INTEGER DEFAULT 1,
                        showProductCategory INTEGER DEFAULT 1,
                        showServiceSac INTEGER DEFAULT 1,
                        showServiceRates INTEGER DEFAULT 1,
                        showServiceStaff INTEGER DEFAULT 1,
                        isAppLockEnabled INTEGER DEFAULT 0,
                        colorTheme TEXT DEFAULT 'DEFAULT',
                        fontStyle TEXT DEFAULT 'SANS_SERIF'
                    );
                """.trimIndent())

                // 8. Staff Member Table
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS StaffMember (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        shopId INTEGER DEFAULT 1,
                        name TEXT NOT NULL,
                        phone TEXT,
                        role TEXT DEFAULT 'BILLING_OPERATOR',
                        passcodePin TEXT DEFAULT '1234',
                        permissions TEXT DEFAULT 'CREATE_BILL',
                        salary REAL DEFAULT 0.0,
                        salaryType TEXT DEFAULT 'MONTHLY',
                        isActive INTEGER DEFAULT 1,
                        createdAt INTEGER NOT NULL
                    );
                """.trimIndent())

                // 9. User Account Table
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS UserAccount (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        shopName TEXT,
                        shopkeeperName TEXT,
                        email TEXT,
                        contactNo TEXT,
                        gstNumber TEXT,
                        password TEXT,
                        username TEXT UNIQUE,
                        isLoggedIn INTEGER DEFAULT 0,
                        isAdmin INTEGER DEFAULT 0,
                        subscriptionPlan TEXT DEFAULT 'FREE',
                        subscriptionValidUntil INTEGER DEFAULT 0,
                        isBanned INTEGER DEFAULT 0,
                        createdAt INTEGER DEFAULT 0,
                        lastActiveAt INTEGER DEFAULT 0
                    );
                """.trimIndent())

                // 10. GST Payment Table
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS GstPayment (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        shopId INTEGER DEFAULT 1,
                        amount REAL NOT NULL,
                        date INTEGER NOT NULL,
                        period TEXT,
                        referenceNo TEXT,
                        notes TEXT
                    );
                """.trimIndent())

                // 11. Stock Transfer Table
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS StockTransfer (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        transferNumber TEXT NOT NULL,
                        fromShopId INTEGER NOT NULL,
                        fromShopName TEXT NOT NULL,
                        toShopId INTEGER NOT NULL,
                        toShopName TEXT NOT NULL,
                        productId INTEGER NOT NULL,
                        productName TEXT NOT NULL,
                        quantity REAL NOT NULL,
                        unit TEXT DEFAULT 'piece',
                        date INTEGER NOT NULL,
                        notes TEXT,
                        transferBy TEXT
                    );
                """.trimIndent())

                // 12. OwnerCapital Ledger
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS OwnerCapital (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        shopId INTEGER DEFAULT 1,
                        amount REAL NOT NULL,
                        type TEXT NOT NULL,
                        date INTEGER NOT NULL,
                        paymentMode TEXT DEFAULT 'CASH',
                        notes TEXT,
                        createdBy TEXT
                    );
                """.trimIndent())

                // 13. App License Table (Trial + Activation State)
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS AppLicense (
                        id INTEGER PRIMARY KEY,
                        firstInstallTime INTEGER NOT NULL,
                        trialDays INTEGER DEFAULT 5,
                        activationKey TEXT DEFAULT '',
                        linkedUsername TEXT DEFAULT '',
                        subscriptionPlan TEXT DEFAULT 'FREE',
                        subscriptionValidUntil INTEGER DEFAULT 0,
                        isActivated INTEGER DEFAULT 0,
                        lastVerifiedTime INTEGER DEFAULT 0
                    );
                """.trimIndent())
            }
        }
        
        // Incremental Schema Migrations & Table Modifications
        migrateSchemaIfNeeded()
        
        // Remove legacy seeded sample data if present
        purgeDemoDataIfPresent()
        
        // Seed initial default business profile if missing
        ensureDefaultShopProfile()
    }

    /**
     * Runs on every initialization and changes a file only where it differs from what it expects.
     * It has two independent steps: adding missing BusinessProfile columns, and rebuilding Invoice
     * when a unique index is found.
     */
    private fun migrateSchemaIfNeeded() {
        getConnection().use { conn ->
            // 1. Migrate BusinessProfile table with any missing columns
            val existingColumns = mutableSetOf<String>()
            // table_info returns one row per column. Names are lowercased because SQLite column
            // names ignore case, so an existing LogoUri column matches logoUri.
            conn.createStatement().use { stmt ->
                val rs = stmt.executeQuery("PRAGMA table_info(BusinessProfile);")
                while (rs.next()) {
                    existingColumns.add(rs.getString("name").lowercase())
                }
            }

            // List of columns to verify/add
            val columnsToAdd = listOf(
                "logoUri" to "TEXT DEFAULT ''",
                "signatureUri" to "TEXT DEFAULT ''",
                "shopkeeperName" to "TEXT DEFAULT ''",
                "printPageSize" to "TEXT DEFAULT 'A4'",
                "invoiceTemplate" to "TEXT DEFAULT 'Professional'",
                "showShopAddress" to "INTEGER DEFAULT 1",
                "showShopPhone" to "INTEGER DEFAULT 1",
                "showShopEmail" to "INTEGER DEFAULT 0",
                "showShopGstin" to "INTEGER DEFAULT 1",
                "showCustomerAddress" to "INTEGER DEFAULT 0",
                "showCustomerPhone" to "INTEGER DEFAULT 1",
                "showCustomerGstin" to "INTEGER DEFAULT 0",
                "showItemHsn" to "INTEGER DEFAULT 0",
                "showItemSku" to "INTEGER DEFAULT 0",
                "showGstColumn" to "INTEGER DEFAULT 0",
                "showGstSplit" to "INTEGER DEFAULT 0",
                "showItemDiscount" to "INTEGER DEFAULT 0",
                "showDiscountRow" to "INTEGER DEFAULT 1",
                "showTermsSection" to "INTEGER DEFAULT 1",
                "showLogoOnInvoice" to "INTEGER DEFAULT 0",
                "showBankDetailsOnInvoice" to "INTEGER DEFAULT 0",
                "showInvoiceDate" to "INTEGER DEFAULT 1",
                "showInvoiceTime" to "INTEGER DEFAULT 0",
                "showQrOnInvoice" to "INTEGER DEFAULT 1",
                "showProductPurchasePrice" to "INTEGER DEFAULT 1",
                "showProductTax" to "INTEGER DEFAULT 1",
                "showProductHsn" to "INTEGER DEFAULT 1",
                "showProductSku" to "INTEGER DEFAULT 1",
                "showProductCategory" to "INTEGER DEFAULT 1",
                "showServiceSac" to "INTEGER DEFAULT 1",
                "showServiceRates" to "INTEGER DEFAULT 1",
                "showServiceStaff" to "INTEGER DEFAULT 1",
                "isAppLockEnabled" to "INTEGER DEFAULT 0",
                "colorTheme" to "TEXT DEFAULT 'DEFAULT'",
                "fontStyle" to "TEXT DEFAULT 'SANS_SERIF'",
                "activationCode" to "TEXT DEFAULT ''"
            )

            // ALTER TABLE ADD COLUMN gives every existing row the column's DEFAULT. For example,
            // an older file gains showQrOnInvoice with 1 on every row. activationCode is not in
            // the CREATE statement, so new databases also get it only from this step.
            for ((col, typeDef) in columnsToAdd) {
                if (col.lowercase() !in existingColumns) {
                    try {
                        // If adding one column fails, that failure is swallowed and the loop
                        // continues with the remaining columns.
                        conn.createStatement().execute("ALTER TABLE BusinessProfile ADD COLUMN $col $typeDef;")
                    } catch (e: Exception) {
                        // safe catch for duplicated columns
                    }
                }
            }

            // 2. Migrate Invoice table to remove UNIQUE constraint on billNumber if it exists
            try {
                // index_list returns one row per index on Invoice, with its name, a unique flag of
                // 1 or 0, and an origin code.
                var hasUniqueBillNumber = false
                conn.createStatement().use { stmt ->
                    val rs = stmt.executeQuery("PRAGMA index_list(Invoice);")
                    while (rs.next()) {
                        val name = rs.getString("name") ?: ""
                        val unique = rs.getInt("unique")
                        // An index matches when it is unique and either its name contains
                        // "invoice" in any case or its origin is "u", meaning it came from a
                        // UNIQUE constraint. An automatic index named sqlite_autoindex_Invoice_1
                        // matches both tests. The column the index covers is never checked.
                        if (unique == 1 && (name.contains("invoice", ignoreCase = true) || rs.getString("origin") == "u")) {
                            hasUniqueBillNumber = true
                            break
                        }
                    }
                }
                // The rebuild copies Invoice into a table with the same columns but no UNIQUE
                // constraint, then swaps that table in under the Invoice name.
                if (hasUniqueBillNumber) {
                    conn.createStatement().use { stmt ->
                        stmt.execute("""
                            CREATE TABLE IF NOT EXISTS Invoice_temp (
                                id INTEGER PRIMARY KEY,
                                shopId INTEGER DEFAULT 1,
                                billNumber TEXT NOT NULL,
                                customerId INTEGER DEFAULT 0,
                                customerName TEXT NOT NULL,
                                customerPhone TEXT,
                                date INTEGER NOT NULL,
                                subTotal REAL DEFAULT 0.0,
                                discountType TEXT DEFAULT 'FLAT',
                                discountValue REAL DEFAULT 0.0,
                                discountAmount REAL DEFAULT 0.0,
                                taxPercentage REAL DEFAULT 0.0,
                                taxAmount REAL DEFAULT 0.0,
                                cgstAmount REAL DEFAULT 0.0,
                                sgstAmount REAL DEFAULT 0.0,
                                grandTotal REAL DEFAULT 0.0,
                                amountPaid REAL DEFAULT 0.0,
                                balanceDue REAL DEFAULT 0.0,
                                paymentMode TEXT DEFAULT 'CASH',
                                status TEXT DEFAULT 'PAID',
                                type TEXT DEFAULT 'BILL',
                                staffName TEXT,
                                shareToken TEXT,
                                isShareActive INTEGER DEFAULT 0,
                                termsNotes TEXT
                            );
                        """.trimIndent())
                        // SELECT * copies columns by position, so this works only while Invoice
                        // has exactly these columns in this order. OR IGNORE skips any row that
                        // conflicts in the new table.
                        stmt.execute("INSERT OR IGNORE INTO Invoice_temp SELECT * FROM Invoice;")
                        // The old table is dropped before the copy is renamed. Until the rename,
                        // no table named Invoice exists. Foreign keys are off meanwhile, or the drop
                        // would cascade to every InvoiceItem row.
                        stmt.execute("PRAGMA foreign_keys = OFF;")
                        stmt.execute("DROP TABLE Invoice;")
                        stmt.execute("ALTER TABLE Invoice_temp RENAME TO Invoice;")
                        // Foreign keys are turned back on for the rest of this connection. Any
                        // error in the rebuild is swallowed by the catch below, and Invoice is
                        // left in whatever state the last completed statement produced.
                        stmt.execute("PRAGMA foreign_keys = ON;")
                    }
                }
            } catch (e: Exception) {
                // Ignore migration error
            }
        }
    }

    /**
     * Customer and Invoice rows are deleted before their children. With foreign keys on, the
     * cascade already removes those child rows, and the later deletes clear any orphans.
     * UserAccount and AppLicense are kept.
     */
    fun clearAllShopData() {
        // Each DELETE commits on its own. If one fails, the exception propagates and the tables
        // listed after it keep their rows.
        getConnection().use { conn ->
            conn.createStatement().use { stmt ->
                stmt.execute("DELETE FROM Customer;")
                stmt.execute("DELETE FROM Product;")
                stmt.execute("DELETE FROM Invoice;")
                stmt.execute("DELETE FROM InvoiceItem;")
                stmt.execute("DELETE FROM KhataTransaction;")
                stmt.execute("DELETE FROM BusinessExpense;")
                stmt.execute("DELETE FROM StaffMember;")
                // Once BusinessProfile is emptied, a profile row returns only when
                // initializeDatabase runs again and reaches ensureDefaultShopProfile.
                stmt.execute("DELETE FROM BusinessProfile;")
                stmt.execute("DELETE FROM GstPayment;")
                stmt.execute("DELETE FROM OwnerCapital;")
                stmt.execute("DELETE FROM StockTransfer;")
            }
        }
    }

    /**
     * Runs only while the seeded demo customers are there, so a database without the old sample
     * data keeps its own rows. LIKE patterns match anywhere in the name, ignoring ASCII case.
     */
    private fun purgeDemoDataIfPresent() {
        // Detection needs at least one customer that matches both the phone list and the name
        // list. The customer delete below is wider: a row matching either list is removed.
        getConnection().use { conn ->
            conn.createStatement().use { stmt ->
                val demoSeeded = stmt.executeQuery("""
                    SELECT COUNT(*) FROM Customer
                    WHERE phone IN ('5550100001', '5550100002', '5550100003', '5550100004')
                      AND name IN ('Demo Customer One', 'Demo Confectionery', 'Demo Wholesale Traders', 'Demo Grocer (Retail)');
                """.trimIndent()).use { it.next() && it.getInt(1) > 0 }
                // This returns from purgeDemoDataIfPresent out of the use blocks, and the
                // statement and connection are still closed. Deleting a customer cascades to its
                // KhataTransaction rows, and deleting invoice DL-1001 cascades to its InvoiceItem
                // rows, because foreign keys are on for this connection.
                if (!demoSeeded) return
                // Delete old seeded demo products
                stmt.execute("""
                    DELETE FROM Product 
                    WHERE sku IN ('RICE-5KG', 'OIL-1L', 'SALT-1KG', 'ATTA-10KG', 'SUGAR-1KG', 'TEA-500G')
                       OR name LIKE '%Basmati Rice%'
                       OR name LIKE '%Fortune Sunlite%'
                       OR name LIKE '%Tata Salt%'
                       OR name LIKE '%Aashirvaad Shudh%'
                       OR name LIKE '%Madhur Pure%'
                       OR name LIKE '%Tata Tea Gold%';
                """.trimIndent())
                
                // Delete old demo customers
                stmt.execute("""
                    DELETE FROM Customer 
                    WHERE phone IN ('5550100001', '5550100002', '5550100003', '5550100004')
                       OR name IN ('Demo Customer One', 'Demo Confectionery', 'Demo Wholesale Traders', 'Demo Grocer (Retail)');
                """.trimIndent())
                
                // Delete old demo invoice
                stmt.execute("DELETE FROM Invoice WHERE billNumber = 'DL-1001';")
                
                // Delete old demo expenses
                stmt.execute("""
                    DELETE FROM BusinessExpense 
                    WHERE title IN ('Daily Tea & Snacks for Staff', 'Electricity Bill (Shop)');
                """.trimIndent())
            }
        }
    }

    /**
     * Inserts a profile only when BusinessProfile has no rows at all, so an existing profile with
     * any id is never touched.
     */
    private fun ensureDefaultShopProfile() {
        getConnection().use { conn ->
            val count = conn.createStatement().use { stmt ->
                val rs = stmt.executeQuery("SELECT COUNT(*) FROM BusinessProfile")
                // COUNT(*) always returns one row, so the fallback to 0 applies only if that row
                // cannot be read.
                if (rs.next()) rs.getInt(1) else 0
            }
            if (count == 0) {
                // The row gets the fixed id 1 and these literal values. Every column not listed
                // here takes its DEFAULT from the schema.
                conn.prepareStatement("""
                    INSERT INTO BusinessProfile (id, name, address, phone, email, gstin, upiId, invoicePrefix)
                    VALUES (1, 'Fendedor Store', '', '', '', '', '', 'DL-');
                """.trimIndent()).use { it.executeUpdate() }
            }
        }
    }
}

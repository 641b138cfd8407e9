/*
 * Maps expense rows between the Z-prefixed database tables, server JSON and Expense objects, and
 * runs the two-way expense sync. importExpenses does its work in one database transaction. It
 * saves the server's expenses through saveExpense and deletes server-known rows the response no
 * longer lists. It stores categories and payment modes with their translations through
 * saveTranslations. It then walks the queryExpenses and readExpense rows to fetch missing receipt
 * images and to push local-only or newer local expenses. queryExpenses and findExpenseByLocalId
 * both select the shared columns list plus the translation subqueries from translationColumns, and
 * readExpense depends on those aliases. The remaining helpers delete rows, look up translated
 * references and aggregate a voyage's expenses.
 */
package com.velbevik.expense;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.velbevik.database.Database;
import com.velbevik.database.PoiSqlColumns;
import com.velbevik.guide.Currency;
import com.velbevik.database.CursorReader;
import com.velbevik.net.Downloader;
import com.velbevik.network.ExpenseApi;
import com.velbevik.offline.FileStorage;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CurrencySymbols;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Tracer;
import com.velbevik.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reader/mapper for expense Cursors and JSON representations.
 */
public final class ExpenseSync extends CursorReader
{
	/**
	 * Select list shared by queryExpenses and findExpenseByLocalId through translationColumns. The
	 * joined category, currency and payment-mode tables also have ZIDMTRIP columns, so the
	 * expense's own ZIDMTRIP and ZUPDATEAT are aliased (ZEXPENSE_ZIDMTRIP, ZEXPENSE_ZUPDATEAT).
	 * readExpense reads these aliases, so renaming one here means changing it there too.
	 */
	public static final String[] columns = {
			"ZEXPENSE.Z_PK",            // _id
			"ZDATE",                    // date
			"ZUPDATEAT",                // updated_at
			"ZAMOUNT",                  // amount
			"ZCURRENCYID",              // currency_id
			"ZEXPENSECATEGORYID",       // category_id
			"ZEXPENSEPAYMENTMODEID",    // payment_mode_id
			"ZLOCALID",                 // local_id
			"ZVENDOR",                  // vendor
			"ZIMAGEFILENAME",           // image_filename
			"ZNOTE",                    // note
			"ZVOYAGEID",                // voyage_id
			"ZUSERID",                  // user_id
			"ZIMAGEURL",                // image_url

			"ZEXPENSECATEGORIES.zname as ZEXPENSECATEGORIES_zname",        // category_name
			"ZPAYMENTMODES.zsymbol as ZPAYMENTMODES_zsymbol ",             // payment_symbol
			"ZPAYMENTMODES.zname as ZPAYMENTMODES_zname",                  // payment_name

			"ZCURRENCY.ZRATE as ZCURRENCY_ZRATE",                          // currency_rate
			"ZCURRENCY.ZSYMBOL as ZCURRENCY_ZSYMBOL",                      // currency_symbol
			"ZCURRENCY.ZLONGNAME as ZCURRENCY_ZLONGNAME",                  // currency_longname
			"ZCURRENCY.ZNAME as ZCURRENCY_ZNAME",                          // currency_name
			"ZCURRENCY.ZIDMTRIP as ZCURRENCY_ZIDMTRIP",                    // currency_id_mtrip

			"ZEXPENSE.ZIDMTRIP as ZEXPENSE_ZIDMTRIP",                      // id_mtrip
			"ZEXPENSE.ZUPDATEAT as ZEXPENSE_ZUPDATEAT",                    // update_at
	};

	/**
	 * Order-by expressions that use the translated name and fall back to the base name when no
	 * translation exists. They refer to aliases created by translationColumns, so they only work
	 * in queries that select those subqueries.
	 */
	private static final String COALESCE_CATEGORIES = "case when ZEXPENSECATEGORIES_TRANSLATION not null then ZEXPENSECATEGORIES_TRANSLATION else ZEXPENSECATEGORIES_zname end";
	private static final String COALESCE_MODEL_MODES = "case when ZPAYMENTMODES_TRANSLATION not null then ZPAYMENTMODES_TRANSLATION else ZPAYMENTMODES_zname end";

	/**
	 * The cursor must expose the ZPAYMENTMODES_ZIDMTRIP, _ZNAME and _ZSYMBOL aliases, which the
	 * columns list does not produce. A row is marked selected only for a positive matching id, so
	 * passing 0 selects nothing, even for a row whose id is 0.
	 */
	public static RefItem readPaymentMode(final Cursor cursor, final int paymentModeId)
	{
		final RefItem result = new RefItem(Database.getInt(cursor, "ZPAYMENTMODES_ZIDMTRIP"));
		result.translatedName = Database.getString(cursor, "ZPAYMENTMODES_ZNAME");
		result.symbol = Database.getString(cursor, "ZPAYMENTMODES_ZSYMBOL");
		result.isSelected = paymentModeId > 0 && paymentModeId == result.id;
		return result;
	}

	/**
	 * Same contract as readPaymentMode, but for the ZEXPENSECATEGORIES_* aliases. An
	 * expenseCategoryId of 0 or less never marks any row as selected.
	 */
	public static RefItem readCategory(final Cursor cursor, final int expenseCategoryId)
	{
		final RefItem result = new RefItem(Database.getInt(cursor, "ZEXPENSECATEGORIES_ZIDMTRIP"));
		result.translatedName = Database.getString(cursor, "ZEXPENSECATEGORIES_ZNAME");
		result.symbol = Database.getString(cursor, "ZEXPENSECATEGORIES_ZSYMBOL");
		result.isSelected = expenseCategoryId > 0 && expenseCategoryId == result.id;
		return result;
	}

	/**
	 * Adds two correlated scalar subqueries to columns. They return the ztranslation name for the
	 * joined category and payment mode in the app's language code and model type, or null when
	 * none exists. readExpense treats that null as a cue to fall back to the base name.
	 */
	private static String translationColumns(final Context context)
	{
		final String languageCode = AppPreferences.getLanguageCode(context);
		final String col1 = "(" +
				"select ztranslation.zname from ztranslation " +
				" left join zguide on zguide.zisselected=1 " +
				" where " +
				" ztranslation.zmodelid=ZEXPENSECATEGORIES.ZIDMTRIP" +
				" and ztranslation.zlanguage ='" + languageCode + "' " +
				" and " + "ZMODELTYPE" + "= '" + TranslationModel.EXPENSE_CATEGORIES.getName() +
				"' ) as ZEXPENSECATEGORIES_TRANSLATION ";

		final String col2 = "(" +
				"select ztranslation.zname from ztranslation " +
				" left join zguide on zguide.zisselected=1 " +
				" where " +
				" ztranslation.zmodelid=ZPAYMENTMODES.ZIDMTRIP" +
				" and ztranslation.zlanguage ='"+languageCode+"'" +
				" and "+"ZMODELTYPE"+ "= '"+ TranslationModel.PAYMENT_METHOD.getName()+
				"' ) "+" as "+"ZPAYMENTMODES_TRANSLATION";

		return PoiSqlColumns.joinColumns(PoiSqlColumns.appendColumns(columns, col1, col2));
	}

	/**
	 * Parse expenses from JSON, save them into the database and sync local changes with the server
	 */
	public static boolean importExpenses(final Database db, final JSONObject response, final int voyageId, final int userId, final Context context)
	{
		// success starts true and is ANDed with each step, so one failure makes the result false
		// without stopping later steps. Only a Throwable reaching the outer catch skips
		// setTransactionSuccessful.
		boolean success = true;
		db.getClass().getName();
		new Tracer();
		try {
			db.beginTransaction();

			final JSONArray expensesJson = response.optJSONArray("expense");
			final SimpleDateFormat isoDate = DateFormats.dateFormat();
			final SimpleDateFormat isoDateTime = DateFormats.dateTimeFormat();
			// Keyed by server id; a duplicate id in the JSON overwrites the earlier entry. The
			// sync loop below uses this map to find each row's server copy. The delete keeps rows
			// whose ZIDMTRIP is 0 or less, which are local expenses not yet uploaded.
			final SparseArray<Expense> expensesById = new SparseArray<Expense>();
			for (int i = 0; expensesJson != null && i < expensesJson.length(); i++)
			{
				final JSONObject json = expensesJson.optJSONObject(i);
				final Expense expense = new Expense(json, isoDate, isoDateTime, voyageId, userId);
				expensesById.put(expense.serverId, expense);
				// checkIfExists is true, so an expense already stored under the same local id is
				// written only when the incoming copy is newer.
				success &= saveExpense(expense, true, db);
			}

			/**
			 * Remove all expenses that werent included in JSON
			 */
			db.delete(
					"ZEXPENSE",
						"ZEXPENSE.ZIDMTRIP>0 " +
						" and ZEXPENSE.ZIDMTRIP not IN (" + joinKeys(expensesById) + ") " +
						" and ZEXPENSE.ZVOYAGEID=" + voyageId +
						" and ZEXPENSE.ZUSERID=" + userId,
					null);

			/**
			 * Load categories and save their translations
			 */
			final JSONArray categoriesJson = response.optJSONArray("expense_categories");
			for (int i = 0; categoriesJson != null && i < categoriesJson.length(); i++)
			{
				final JSONObject json = categoriesJson.optJSONObject(i);
				// The relation is stored against this voyage, and the translations are keyed by
				// the category's server id.
				ExpenseCategoryDao.insertCategoryRelation(db, json, voyageId);
				saveTranslations(json.optJSONObject("translations"), json.optInt("id"), TranslationModel.EXPENSE_CATEGORIES, db);

				final ContentValues categoryCv = new ContentValues();
				categoryCv.put("ZIDMTRIP", json.optInt("id"));
				categoryCv.put("ZACTIVE", json.optBoolean("active") ? 1 : 0);
				categoryCv.put("ZNAME", json.optString("name"));
				// The numeric symbol code from the JSON is mapped to a symbol string before it is
				// stored.
				categoryCv.put("ZSYMBOL", CurrencySymbols.fromCode(json.optInt("symbol")));
				success &= db.insert("ZEXPENSECATEGORIES", categoryCv) > 0;
			}

			/**
			 * Save payment modes, their relations and their translations
			 */
			final JSONArray paymentModesJson = response.optJSONArray("payment_modes");
			for (int i = 0; paymentModesJson != null && i < paymentModesJson.length(); i++)
			{
				final JSONObject json = paymentModesJson.optJSONObject(i);
				final ContentValues pmCv = new ContentValues();
				// the payment-mode list (ExpenseDao.queryPaymentModes) reads the modes linked to voyage -1
				ExpenseDao.insertPaymentModeRelation(-1, json, db);
				saveTranslations(json.optJSONObject("translations"), json.optInt("id"), TranslationModel.PAYMENT_METHOD, db);

				pmCv.clear();
				pmCv.put("ZIDMTRIP", json.optInt("id"));
				pmCv.put("ZNAME", json.optString("name"));
				// optInt yields 0 when symbol is missing, so missing, zero and negative codes are
				// all replaced with 101 before the lookup.
				int symbol = json.optInt("symbol");
				if (symbol <= 0)
				{
					symbol = 101;
				}
				pmCv.put("ZSYMBOL", CurrencySymbols.fromCode(symbol));
				// A non-positive row id from insert marks the import failed, but the loop
				// continues with the next mode.
				success &= db.insert("ZPAYMENTMODES", pmCv) > 0;
			}

			/**
			 * Sync expenses with the server
			 */
			try (final Cursor cursor = queryExpenses(ExpenseSortField.TYPE, userId, db))
			{
				// The cursor is null when queryExpenses logged an error, and then this loop is
				// skipped. The rows come from the voyage flagged ZISMAIN, not from a filter on
				// voyageId.
				while (cursor != null && cursor.moveToNext()) {
					final Expense expense = readExpense(cursor);

					/**
					 * Download receipt images that are missing locally
					 */
					if (!StringUtils.isEmpty(expense.receiptName) && isPlainFileName(expense.receiptName)) {
						// isPlainFileName has already rejected names with directory parts, so
						// receiptName cannot add path segments here. The path depends on the
						// voyage, pendingFlag and the name.
						final String path = FileStorage.getInstance(context).getExpenseImagePath(expense.voyageId, expense.pendingFlag, expense.receiptName);
						final File pathFile = new File(path);
						if (!pathFile.exists()) {
							// The download runs asynchronously, and the transaction may end before
							// it finishes. Failures are ignored. A 403 response triggers one
							// request for a fresh URL and a second download without a callback, so
							// a second 403 is not retried.
							Downloader.download(expense.receiptUrl, path, context,
									new Callback() {
										@Override
										public void onFailure(Call call, IOException e)
										{
										}

										@Override
										public void onResponse(Call call, Response response) throws IOException {
											// on 403 request a new image URL and download again
											if (response.code() == 403) {
												final ApiResponse res = ExpenseApi.fetchReceiptUrl(expense.serverId, expense.voyageId, context);
												if (ApiResponse.hasResult(res)) {
													Downloader.download((String) res.data, path, context, null);
												}
											}
										}
									});
						}
					}

					// A serverId of 0 or less means the row was never uploaded. On success the
					// server id is written back to the rows matching the local id, so the next
					// import treats the expense as server-known. If the reply has no expense
					// object, the resulting exception ends this whole loop through the catch
					// below.
					if (expense.serverId <= 0) {
						// expense was recorded on the mobile. try to send it to the server

						final ApiResponse apiResponse = ExpenseApi.createExpense(voyageId, expense.toJson(isoDate), context);
						if (apiResponse != null && apiResponse.isSuccess()) {
							final JSONObject jsonObj = new JSONObject((String) apiResponse.data);
							final JSONObject expenseObj = jsonObj.optJSONObject("expense");

							final ContentValues values = new ContentValues();
							values.put("ZIDMTRIP", expenseObj.optInt("id"));
							db.update("ZEXPENSE", "ZLOCALID like '" + expense.idLocal + "'", values);

							success &= true;
						} else {
							success &= false;
						}
					} else {
						// Rows missing from this response were already deleted above, so only
						// expenses the server returned are compared. An update is sent only when
						// the local time is strictly later: local 2000 ms against server 1500 ms
						// sends one, equal times send nothing. Both updatedAt values must be
						// non-null.
						final Expense onlineExpenseItem = expensesById.get(expense.serverId);
						if (onlineExpenseItem != null) {
							if (expense.updatedAt.getTime() > onlineExpenseItem.updatedAt.getTime()) {
								final ApiResponse<String> apiResponse = ExpenseApi.updateExpense(voyageId, expense.serverId, expense.toJson(isoDate), context);
								if (apiResponse != null && apiResponse.isSuccess()) {
									success &= true;
								} else {
									success &= false;
								}
							}
						}
					}
				}
			} catch (final Exception e) {
				// Execution still reaches setTransactionSuccessful, so the expenses, categories
				// and modes saved before the failure are committed.
				success = false;
				ErrorLogger.log(e, false);
			}
			db.setTransactionSuccessful();

		} catch (final Throwable t)
		{
			success = false;
			ErrorLogger.log(t, false);
		} finally
		{
			if (db != null)
			{
				// endTransaction runs on every path. If setTransactionSuccessful was skipped, the
				// transaction ends without being marked successful.
				db.endTransaction();
			}
		}
		return success;
	}

	/**
	 * getName drops any directory part, so "a/b.jpg" gives "b.jpg" and fails the comparison, while
	 * "r.jpg" passes. "." and ".." come back unchanged from getName, so they are rejected
	 * explicitly.
	 */
	private static boolean isPlainFileName(final String name)
	{
		return name.equals(new File(name).getName()) && !".".equals(name) && !"..".equals(name);
	}

	/**
	 * Fields that are null (date, updatedAt, currency, category, payment mode) are left out of the
	 * values, not written as nulls. Timestamps go through convertTimestamp(…, false), and
	 * readExpense reverses this with true. With a positive serverId and checkIfExists, a row found
	 * by local id makes this return true without writing, unless the stored row is older, in which
	 * case insert is called.
	 */
	public static boolean saveExpense(final Expense expense, final boolean checkIfExists, final Database db)
	{
		final ContentValues values = new ContentValues();
		if (expense.date != null)
		{
			values.put("ZDATE", DateUtils.convertTimestamp(expense.date.getTime(), false));
		}
		if(expense.updatedAt!=null) {
			values.put("ZUPDATEAT", DateUtils.convertTimestamp(expense.updatedAt.getTime(), false));
		}
		values.put("ZAMOUNT", expense.amount);
		if (expense.currency != null)
		{
			values.put("ZCURRENCYID", expense.currency.dbId);
		}
		if (expense.category != null)
		{
			values.put("ZEXPENSECATEGORYID", expense.category.id);
		}
		if (expense.paymentMode != null)
		{
			values.put("ZEXPENSEPAYMENTMODEID", expense.paymentMode.id);
		}
		values.put("ZLOCALID", expense.idLocal);
		values.put("ZVENDOR", expense.vendor);
		values.put("ZIMAGEFILENAME", expense.receiptName);
		values.put("ZIMAGEURL", expense.receiptUrl);
		values.put("ZNOTE", expense.note);
		values.put("ZVOYAGEID", expense.voyageId);
		// ZUSERID holds pendingFlag, and readExpense reads it back into the same field, so the two
		// stay mirrored.
		values.put("ZUSERID", expense.pendingFlag);
		values.put("ZIDMTRIP", expense.serverId);
		if(expense.serverId > 0 && checkIfExists) {
			final Expense onlineExpenseItem = findExpenseByLocalId(expense.idLocal, db);
			if (onlineExpenseItem != null) {
				// expense.updatedAt must be non-null on this path, because getTime is called on it
				// whenever a stored row is found.
				if (onlineExpenseItem.updatedAt != null && onlineExpenseItem.updatedAt.getTime() < expense.updatedAt.getTime()) {
					return db.insert("ZEXPENSE", values) > 0;
				}
				return true;
			}
		}
		return db.insert("ZEXPENSE", values) > 0;
	}

	/**
	 * Query all expenses of the main voyage for the given user.
	 *
	 * @param sortField Sort field
	 * @return Cursor
	 */
	public static Cursor queryExpenses(final ExpenseSortField sortField, final int mUserId, final Database db)
	{
		// A null sortField makes the enum switch throw; the catch logs it and returns null.
		// Callers own the returned cursor and must close it.
		try
		{
			String sortColumns = null;
			switch (sortField)
			{
				case TYPE:
					// TYPE orders by the translated category name only.
					sortColumns = " " + COALESCE_CATEGORIES + " asc ";
					break;
				case DATE:
					sortColumns = "ZDATE desc , " + COALESCE_CATEGORIES + " asc ";
					break;
				case CURRENCY:
					sortColumns = " "+"ZCURRENCY_ZNAME"+" asc , " + COALESCE_CATEGORIES + " asc ";
					break;
				case PAYMENT_METHOD:
					sortColumns = "  " + COALESCE_MODEL_MODES + " asc , " + COALESCE_CATEGORIES + " asc ";
					break;
			}

			// Categories, currencies and payment modes are joined on their server ids (ZIDMTRIP).
			// ZVOYAGE is joined on ZISMAIN=1, and the where clause ties ZVOYAGEID to that voyage's
			// server id, so only expenses of the main voyage for this user are returned.
			final String sql = "select " +
					translationColumns(db.context) +
					" from " +
					"ZEXPENSE" +
					" left join " +
					"ZEXPENSECATEGORIES" +
					" on " +
					"ZEXPENSECATEGORIES" +".ZIDMTRIP= "+
					"ZEXPENSECATEGORYID"+
					" left join ZCURRENCY" +
					" on " +
					"ZCURRENCY.ZIDMTRIP" + "= " +
					"ZCURRENCYID"+
					" left join ZPAYMENTMODES" +
					" on " +
					"ZPAYMENTMODES.ZIDMTRIP" + "= " +
					"ZEXPENSEPAYMENTMODEID"+
					" left join " +
					"ZVOYAGE"+
					" on " +
					"ZVOYAGE.ZISMAIN"+
					"=1 "+
					" where "+
					" "+"ZEXPENSE" +".ZVOYAGEID="+
					"ZVOYAGE" +".ZIDMTRIP "+
					" and "+"ZEXPENSE" +".ZUSERID"+" ="+mUserId+
					" "+" order by "+sortColumns;
			return db.rawQuery(sql, null);
		} catch (final Throwable t)
		{
			ErrorLogger.log(t, false);
			return null;
		}
	}

	/**
	 * Read single expense record from an open cursor
	 */
	public static Expense readExpense(final Cursor cursor)
	{
		// Expects a cursor built from columns plus translationColumns. Each reference gets its
		// translated name, or the base name when the translation subquery returned null or empty.
		final Expense expense = new Expense();
		expense.category = new RefItem(Database.getInt(cursor, "ZEXPENSECATEGORYID"));
		expense.category.name = Database.getString(cursor, "ZEXPENSECATEGORIES_zname");
		expense.category.translatedName = Database.getString(cursor, "ZEXPENSECATEGORIES_TRANSLATION");
		if (StringUtils.isEmpty(expense.category.translatedName))
		{
			expense.category.translatedName = expense.category.name;
		}

		expense.paymentMode = new RefItem(Database.getInt(cursor, "ZEXPENSEPAYMENTMODEID"));
		expense.paymentMode.name = Database.getString(cursor, "ZPAYMENTMODES_zname");
		expense.paymentMode.translatedName = Database.getString(cursor, "ZPAYMENTMODES_TRANSLATION");
		if (StringUtils.isEmpty(expense.paymentMode.translatedName))
		{
			expense.paymentMode.translatedName = expense.paymentMode.name;
		}
		expense.paymentMode.symbol = Database.getString(cursor, "ZPAYMENTMODES_zsymbol");

		expense.currency = new Currency();
		expense.currency.dbId = Database.getInt(cursor, "ZCURRENCY_ZIDMTRIP");
		expense.currency.name = Database.getString(cursor, "ZCURRENCY_ZNAME");
		expense.currency.symbol = Database.getString(cursor, "ZCURRENCY_ZSYMBOL");
		expense.currency.rate = Database.getDouble(cursor, "ZCURRENCY_ZRATE");
		expense.currency.longName = Database.getString(cursor, "ZCURRENCY_ZLONGNAME");

		// Stored values are converted back with convertTimestamp(…, true). A value of 0 or less,
		// such as a missing date, leaves the field null.
		long timeInSeconds = Database.getLong(cursor, "ZDATE");
		if (timeInSeconds > 0)
		{
			expense.date = new Date(DateUtils.convertTimestamp(timeInSeconds, true));
		}

		timeInSeconds = Database.getLong(cursor, "ZEXPENSE_ZUPDATEAT");
		if (timeInSeconds > 0)
		{
			expense.updatedAt = new Date(DateUtils.convertTimestamp(timeInSeconds, true));
		}

		expense.voyageId = Database.getInt(cursor, "ZVOYAGEID");
		expense.pendingFlag = Database.getInt(cursor, "ZUSERID");
		expense.amount = Database.getDouble(cursor, "ZAMOUNT");
		expense.serverId = Database.getInt(cursor, "ZEXPENSE_ZIDMTRIP");
		expense.idLocal = Database.getString(cursor, "ZLOCALID");
		expense.vendor = Database.getString(cursor, "ZVENDOR");
		expense.receiptUrl = Database.getString(cursor, "ZIMAGEURL");
		// The stored file name wins. When it is empty, the last path part of the image URL is used
		// instead.
		expense.receiptName = StringUtils.defaultIfEmpty(Database.getString(cursor, "ZIMAGEFILENAME"), FileUtils.getFileName(expense.receiptUrl));
		expense.note = Database.getString(cursor, "ZNOTE");
		return expense;
	}

	/**
	 * An empty local id returns null without querying. LIKE '%id%' matches any local id containing
	 * the argument, and the first matching row is returned. Errors are logged and also return
	 * null.
	 */
	public static Expense findExpenseByLocalId(final String idLocal, final Database db)
	{
		if (StringUtils.isEmpty(idLocal)) return null;
		try (final Cursor cursor = db.rawQuery("select " +
				translationColumns(db.context) +
				" from " +
				"ZEXPENSE" +
				" left join " +
				"ZEXPENSECATEGORIES" +
				" on " +
				"ZEXPENSECATEGORIES" +".ZIDMTRIP= "+
				"ZEXPENSECATEGORYID"+
				" left join ZCURRENCY" +
				" on " +
				"ZCURRENCY.ZIDMTRIP" + "= " +
				"ZCURRENCYID"+
				" left join ZPAYMENTMODES" +
				" on " +
				"ZPAYMENTMODES.ZIDMTRIP" + "= " +
				"ZEXPENSEPAYMENTMODEID"+
				" where "+ " ZLOCALID" + " like '%" + idLocal +"%'", null))
		{
			if (cursor != null && cursor.moveToNext())
			{
				return readExpense(cursor);
			}
		} catch (final Throwable t)
		{
			ErrorLogger.log(t, false);
		}
		return null;
	}

	/**
	 * A null object returns true with no writes. Each language key with a non-empty name inserts
	 * one ZTRANSLATION row. The values object is reused, but every field is overwritten on each
	 * pass. Insert results are ignored, so the method always returns true.
	 */
	private static boolean saveTranslations(final JSONObject translations, final int id, final TranslationModel type, final Database db)
	{
		final ContentValues values = new ContentValues();
		if (translations == null)
		{
			return true;
		}
		final Iterator<String> languageIterator = translations.keys();
		while (languageIterator.hasNext())
		{
			final String language = languageIterator.next();
			final String name = translations.optString(language);
			if (!StringUtils.isEmpty(name))
			{
				values.put("ZLANGUAGE", language);
				values.put("ZMODELTYPE", type.getName());
				values.put("ZMODELID", id);
				values.put("ZMODELIDSHARE", -1);
				values.put("ZNAME", name);
				db.insert("ZTRANSLATION", values);
			}
		}
		return true;
	}

	/**
	 * Load category and/or paymentMode and their translations
	 */
	public static Expense loadTranslatedRefs(final Database db, final int categoryId, final int paymentModeId)
	{
		// Builds a template expense dated now, with a fresh local id. A single query returns three
		// scalar subqueries, and coalesceTwo falls back to the base name when no translation
		// exists. Category and payment mode are filled only for ids above 0. If no row comes back
		// or an error is logged, only the date and id are set.
		final Expense filteredExpense = new Expense();
		filteredExpense.date = new Date();
		filteredExpense.idLocal = StringUtils.generateId();
		final String languageCode = AppPreferences.getLanguageCode(db.context);

		final String translationCol1 = "(" +
				"select " +
				PoiSqlColumns.coalesceTwo("ztranslation.zname", "ZEXPENSECATEGORIES.zname") +
				" from " +
				"ZEXPENSECATEGORIES" +
				" " +
				" left join zguide on zguide.zisselected=1 " +
				" left join ztranslation on ztranslation.zmodelid=" + "ZEXPENSECATEGORIES" + ".zidmtrip " +
				" and ztranslation.zlanguage ='"+languageCode+"'" +
				" and ztranslation.ZMODELTYPE= '"+ TranslationModel.EXPENSE_CATEGORIES.getName()+"' " +
				" where "+"ZEXPENSECATEGORIES"+".zidmtrip="+categoryId+
				"   ) as "+"ZEXPENSECATEGORIES_TRANSLATION";

		final String translationCol2 = "(" +
				"select " +
				PoiSqlColumns.coalesceTwo("ztranslation.zname", "ZPAYMENTMODES.zname") +
				" from " +
				"ZPAYMENTMODES" +
				" " +
				" left join zguide on zguide.zisselected=1 " +
				" left join ztranslation on ztranslation.zmodelid=" + "ZPAYMENTMODES" + ".zidmtrip " +
				" and ztranslation.zlanguage ='"+languageCode+"'" +
				" and ztranslation.ZMODELTYPE= '"+ TranslationModel.PAYMENT_METHOD.getName()+"' " +
				" where "+"ZPAYMENTMODES"+".zidmtrip="+paymentModeId+
				"   ) as "+"ZPAYMENTMODES_TRANSLATION";

		try (final Cursor cursor = db.rawQuery("select " +
						translationCol1 +
						" , " +
						translationCol2 +
						", (" + "select ZPAYMENTMODES" + ".zsymbol from " + "ZPAYMENTMODES" + " where " + "ZPAYMENTMODES.zidmtrip" + "=" + paymentModeId + " limit 1 ) as " + "ZPAYMENTMODES_zsymbol"
				, null))
		{
			if (cursor != null && cursor.moveToNext())
			{

				if (categoryId > 0)
				{
					filteredExpense.category = new RefItem(categoryId);
					filteredExpense.category.translatedName = Database.getString(cursor, "ZEXPENSECATEGORIES_TRANSLATION");
				}

				if (paymentModeId > 0)
				{
					filteredExpense.paymentMode = new RefItem(paymentModeId);
					filteredExpense.paymentMode.translatedName = Database.getString(cursor, "ZPAYMENTMODES_TRANSLATION");
					filteredExpense.paymentMode.symbol = Database.getString(cursor, "ZPAYMENTMODES_zsymbol");
				}
			}
		} catch (final Throwable t)
		{
			ErrorLogger.log(t, false);
		}
		return filteredExpense;
	}

	public static boolean deleteExpense(final Database db, final Expense expense)
	{
		// Deletion by server id is tried first; the local id is used only when serverId is 0 or
		// less or that delete reports failure. For example, serverId 0 with idLocal "x" deletes by
		// ZLOCALID.
		if (expense.serverId > 0 && db.delete("ZEXPENSE", "zidmtrip=" + expense.serverId, null))
		{
			return true;
		} else if (!StringUtils.isEmpty(expense.idLocal) && db.delete("ZEXPENSE", "ZLOCALID='" + expense.idLocal + "'", null))
		{
			return true;
		}
		return false;
	}

	public static boolean hasImages(final int voyageId, final int userId, final Database db)
	{
		// Looks for one expense of this voyage and user whose image URL and file name are both
		// non-null and non-empty. It returns true when that row's z_pk is positive.
		try (final Cursor cursor = db.rawQuery("select zexpense.z_pk  from zexpense " +
						" where " +
						" (zexpense.ZIMAGEURL not null " +
						" and zexpense.ZIMAGEFILENAME not null " +
						" and zexpense.ZIMAGEURL !='' " +
						" and zexpense.ZIMAGEFILENAME !='' ) " +
						" and zexpense.ZVOYAGEID=" + voyageId +
						" and zexpense.ZUSERID=" + userId +
						" limit 1 "
				, null))
		{
			if (cursor != null && cursor.moveToNext())
			{
				return cursor.getInt(0) > 0;
			}
		} catch (final Throwable t)
		{
			ErrorLogger.log(t, false);
		}

		return false;
	}

	public static double totalAmount(final int voyageId, final int userId, final Currency targetCurrency, final Database db)
	{
		// Converts each amount into the target currency as amount × target rate ÷ row rate: amount
		// 10, target rate 2, row rate 4 gives 5. Rows with no matching currency row make the
		// comparison null, so the else branch adds their amount unconverted. Errors return -1,
		// which sets them apart from a real total of 0.
		try (final Cursor cursor = db.rawQuery(

				"select "+

						" sum(" +
						" case when zcurrency.zidmtrip" + "!=" +
						targetCurrency.dbId +
						" then "+
						"((" +
							"zexpense.ZAMOUNT" +
							"*" +
							targetCurrency.rate +
							" )/" +
							"zcurrency.zrate)" +
						" " +
							" else " +
						"zexpense.ZAMOUNT"+" "+
						"end) "+

				" from zexpense " +
				" left join zcurrency on zcurrency.zidmtrip=zexpense.ZCURRENCYID " +
				" where " + " " + "zexpense" + ".ZVOYAGEID" + "=" + voyageId + " and " + "zexpense" + ".ZUSERID" + "=" + userId
				, null))
		{
			if (cursor != null && cursor.moveToNext())
			{
				return cursor.getDouble(0);
			}
		} catch (final Throwable t)
		{
			ErrorLogger.log(t, false);
		}

		return -1;
	}

}

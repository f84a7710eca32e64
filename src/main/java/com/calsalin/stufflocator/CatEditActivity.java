/*
 * Shows an editable list of categories from CategoryProvider, loaded through a CursorLoader into a
 * CursorAdapter. Each row can be renamed through an input dialog, and rows whose counter is zero
 * or not a number can be deleted after confirmation. onCreate sets up the adapter and starts the
 * loader, and the loader callbacks hand each new cursor to the adapter. The row dialogs send
 * update and delete calls to the provider, matching the row by _id. Ads are added to the body
 * layout only when isFree reports the free application type.
 */
package com.calsalin.stufflocator;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalin.stufflocator.database.CategoryProvider;

public class CatEditActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	public static String TAG = "CatEditActivity";

	private static final int CATEGORY_LIST_LOADER = 0x01;
	CatEditListAdapter mAdapter;


	//=========================================================================
	//=========================================================================

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Copies the launching intent's extras into the saved state after super has written its
		// own keys, so any shared key takes the intent's value.
		if (this.getIntent().getExtras() != null) {
			outState.putAll(this.getIntent().getExtras());
		}
	}

	
	//=========================================================================
	//=========================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_cat);

		// Кнопка назад
		ImageView imageBack = (ImageView) findViewById(R.id.imageView_editcat_back);
		imageBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		
		// Создадим адаптер
		// Инициализация списка категорий
		mAdapter = new CatEditListAdapter(null);
		// The adapter starts with no cursor, so the list has no rows until onLoadFinished supplies
		// one.
		ListView catList = (ListView)findViewById(R.id.listView_editcat_list);
		catList.setAdapter(mAdapter);
				
    	TextView emptyText = (TextView)findViewById(R.id.textView_editcat_empty);
    	// The empty text view is shown whenever the adapter has no rows, including the time before
    	// the first load completes.
    	catList.setEmptyView(emptyText);
		
        // If a loader with this id already exists, for example after a configuration change, it is
        // reused; otherwise onCreateLoader is called. Results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(CATEGORY_LIST_LOADER, null, this);	
		

		// КНОПКИ РЕКЛАМЫ
		if (isFree()) {
			// Когда все готово показываем рекламу
			LinearLayout body_layout = (LinearLayout) findViewById(R.id.linearLayout_editcat_body);	
			showAds(body_layout);
		}
	}

	//=========================================================================
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Создаем курсор со списком Категорий.

		// Значения :
		String[] projection = {	
				"_id",
				"name"
				};

		// The selection "1=1" matches every row, and with no sort order the provider's default
		// order is used.
		CursorLoader loader =
	            new CursorLoader(this,  // app context
	            		CategoryProvider.CONTENT_URI_LIST,
	                    projection, 
	                    "1=1", 
	                    null, 
	                    null);

	    return loader;
	}
	
	//=========================================================================
	@Override
	public void onLoadFinished(Loader loader, Cursor c) {
		// swapCursor returns the old cursor without closing it, because the loader owns and closes
		// its cursors.
		mAdapter.swapCursor(c);
	}	
	
	//=========================================================================
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor, so the list never
		// reads a closed cursor.
		mAdapter.swapCursor(null);
	}	
	
	//=========================================================================
	public class CatEditListAdapter extends CursorAdapter {

		public CatEditListAdapter(Cursor c) {
			// The content observer lets the adapter requery when the provider
			// reports changes. The update and delete calls below never touch the list themselves.
			super(CatEditActivity.this.getBaseContext(), c, FLAG_REGISTER_CONTENT_OBSERVER);	
		}

		//=========================================================================
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Вытаскиваем нужные данные из курсора
			TextView text_item = (TextView) view.findViewById(R.id.textView_catedit_list_name);
			ImageView image_edit= (ImageView) view.findViewById(R.id.imageView_catedit_list_edit);
			ImageView image_del = (ImageView) view.findViewById(R.id.imageView_catedit_list_del);
			// These values are final so the click listeners below can capture this row's id and
			// name.
			final long id_item  = cursor.getLong(cursor.getColumnIndex("_id"));
			final String item  = cursor.getString(cursor.getColumnIndex("name"));
			final String counter = cursor.getString(cursor.getColumnIndex("counter"));

			// Отображаем название и счетчик таким образом
			text_item.setText(item +" ("+ counter + ")");
			
			

			// Для удаляемой категории посчитаем, сколько раз она используется и если она нигде не используется,
			// то разрешим ее удаление. В противном же случае скроем кнопку удаления.
			int iCount=0;
			// A null or non-numeric counter makes parseInt throw, and iCount stays 0, so the
			// delete button is shown. For example, "3" gives 3 and hides it, while null gives 0
			// and shows it.
			try {
				iCount = Integer.parseInt(counter);
			} catch (Exception e) {
				// Счетчик не число - считаем, что категория не используется
			}

			
			// Прорисовываем КНОПКУ изменения и задаем ее поведение.
			if (iCount > 0) {
				// INVISIBLE keeps the button's space in the row, so the row layout does not shift
				// between used and unused categories.
				image_del.setVisibility(View.INVISIBLE);
			} else {
				image_del.setVisibility(View.VISIBLE);
				
			}
			
			// Rows are recycled, so the listener is set again on every bind so that it always
			// refers to the id and name of the row now shown.
			image_edit.setOnClickListener( new View.OnClickListener()	{
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(CatEditActivity.this);
		
					alert.setTitle(CatEditActivity.this.getString(R.string.cat_edit_choice_yes));
					alert.setMessage(CatEditActivity.this.getString(R.string.cat_edit_choice_no));
		
					// Set an EditText view to get user input 
					final EditText input = new EditText(CatEditActivity.this);
					// The field is prefilled with the current name so the user edits it instead of
					// retyping it.
					input.setText(item);
		
					alert.setView(input);
		
					alert.setPositiveButton(CatEditActivity.this.getString(R.string.cat_edit_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The text is saved exactly as typed; no check is made for an
								// empty or duplicate name.
								String value = input.getText().toString();
								// Готовим данные
								ContentValues cv = new ContentValues();
								cv.put("name", value);
								
								// The id is bound through the placeholder and selectionArgs rather
								// than joined into the SQL text.
								String where = "_id" + "=?";
								String[] selectionArgs = {Long.toString(id_item)};
								
								// Обновляем категорию
								CatEditActivity.this.getContentResolver().update(CategoryProvider.CONTENT_URI, cv, where, selectionArgs);
							}
						});
		
					alert.setNegativeButton(CatEditActivity.this.getString(R.string.cat_edit_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Отменили. Ничего не делаем.
							}
						});
					alert.show();
				}
				}
			);
			
			
			
			// Прорисовываем КНОПКУ удаления и задаем ее поведение.
			image_del.setOnClickListener( new View.OnClickListener()	{
				public void onClick(View v) {
					Resources res = getResources();
					String delete_yes = res.getString(R.string.cat_delete_choice_yes);
					String delete_no  = res.getString(R.string.cat_delete_choice_no);
		
					// Deletion takes effect only after the user confirms in this dialog.
					new AlertDialog.Builder(CatEditActivity.this)
						.setTitle(R.string.cat_delete_title)
						.setMessage(R.string.cat_delete_text)
						.setPositiveButton(delete_yes, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
					
										// Удаляем категорию
										String where = "_id" + "= ?";
										String[] selectionArgs = {Long.toString(id_item)};
										
										// Only the row whose _id matches this item is targeted;
										// the delete button is shown only for categories whose
										// counter is zero or not a number.
										CatEditActivity.this.getContentResolver().delete(CategoryProvider.CONTENT_URI, where, selectionArgs);		
									}
								})
						.setNegativeButton(delete_no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								})
						.show();
					}
				}
			);


		}
		
		//=========================================================================
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing false inflates the row with the parent's layout params but leaves adding it
			// to the list to the ListView.
			View row = inflater.inflate(R.layout.list_cat_edit, parent, false);
	
			// Сам проинсталлировал - тут же вызываем биндинг
			bindView(row, context, cursor);

			return row;
		}
		
		
		
	}


}

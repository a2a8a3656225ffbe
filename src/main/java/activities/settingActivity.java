/*
 * Lets the user pick between two play modes, in-turn (0) and list circle (1), shown as a pair of
 * image buttons. On create, init reads the saved mode through DBHelper and shows the matching
 * selected drawable, saving 0 as the default when nothing is stored yet. Each click swaps the two
 * images and calls insertDB, which writes the mode to the local database and copies it into
 * TuxiaobeiApplication.g_playmode.
 */
package activities;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.allebex.txbtv.R;
import com.allebex.txbtv.TuxiaobeiApplication;
import com.allebex.txbtv.utils.DBHelper;

/**
 * This file is used for support play mode, including
 * inturn mode, circle mode.
 */
public class settingActivity extends Activity implements View.OnClickListener{
	/**
	 * Together these act as a two-way radio pair: each branch that sets images gives exactly one
	 * of them its selected drawable.
	 */
	private ImageView m_inTurn_play;
	private ImageView m_circle_play;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, since init finds both image views in it.
		this.setContentView(R.layout.setting);
		init();
	}
	
	/**
	 * To save the data in local database
	 * @param mode
	 * 0:inturn play, 1:list circle
	 */
	public void insertDB(int mode) {
		ContentValues playmode = new ContentValues();
		playmode.put("playmode", mode);
		Cursor cursor;
		DBHelper db   = new DBHelper(this.getApplicationContext());
		
		cursor = db.queryPlayMode("playmode");
		// A count of 0 inserts a row; any other count updates instead, so repeated saves do not
		// insert again.
		if (cursor.getCount() == 0) {
			db.insertPlayMode(playmode);
		} else {
			db.updatePlayMode("playmode", playmode);
		}
		cursor.close();
		db.close();
		
		// The static copy is set only after the database write and close.
		TuxiaobeiApplication.g_playmode= mode;
	}
	
	/**
	 * To initialize radio button for inturn play and circle play
	 */
	private void init() {
		Cursor cursor;
		m_inTurn_play = (ImageView) findViewById(R.id.radioButtoninTurn);
		m_circle_play = (ImageView) findViewById(R.id.radioButtonCircle);
		m_inTurn_play.setOnClickListener(this);
		m_circle_play.setOnClickListener(this);
		DBHelper db   = new DBHelper(getApplicationContext());
		cursor        = db.queryPlayMode("playmode");
		
		if (cursor.getCount()>0){
			if (cursor.moveToFirst()){
				int i   = cursor.getColumnIndex("playmode");
				int mode= cursor.getInt(i);
				// Any stored value other than 0, such as 1, shows list circle as selected.
				if(mode==0){
					m_inTurn_play.setImageResource(R.drawable.inturnplay_selected);
					m_circle_play.setImageResource(R.drawable.cercleplay);
				} else {
					m_inTurn_play.setImageResource(R.drawable.inturnplay);
					m_circle_play.setImageResource(R.drawable.cercleplay_selected);
				}
			}
		} else {
			// The default is saved while this cursor is still open, since insertDB opens its own
			// DBHelper.
			insertDB(0);
			m_inTurn_play.setImageResource(R.drawable.inturnplay_selected);
			m_circle_play.setImageResource(R.drawable.cercleplay);
		}
		cursor.close();
		db.close();
	}

	@Override
	public void onClick(View v) {	
		// Compares the clicked view's id with each button's id; other views are ignored.
		if(v.getId() == m_inTurn_play.getId()){
			m_inTurn_play.setImageResource(R.drawable.inturnplay_selected);
			m_circle_play.setImageResource(R.drawable.cercleplay);
			insertDB(0);
		} else if(v.getId() == m_circle_play.getId()){
			m_inTurn_play.setImageResource(R.drawable.inturnplay);
			m_circle_play.setImageResource(R.drawable.cercleplay_selected);
			insertDB(1);
		}
	}
}

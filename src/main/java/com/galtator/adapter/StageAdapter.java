/*
 * Feeds the stage grid. It holds the stages read at construction or on reload, draws each one
 * through a recycled cell, and passes along whether a movie reward is currently available.
 */
package com.galtator.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.galtator.App;
import com.galtator.R;
import com.galtator.model.Stage;
import com.galtator.ui.GridItemStage;

/**
 * Stage画面用アダプター
 */
public class StageAdapter extends BaseAdapter {

	private Context _mContext = null;
	private Stage[] _mDataSource = null;
	private LayoutInflater _mLayoutInflater = null;
	/**
	 * Passed to every cell's draw call, so a change takes effect only when cells are next drawn,
	 * for example after reload.
	 */
	private boolean _mCanMovieReward = false;


	/**
	 * コンストラクタ
	 */
	public StageAdapter(Context context) {
		_mContext = context;
		_mLayoutInflater = LayoutInflater.from(context);

		_mDataSource = Stage.getStages(context);
	}

	/**
	 * データソースと表示を更新
	 */
	public void reload() {
		_mDataSource = Stage.getStages(_mContext);
		notifyDataSetChanged();
	}
	/**
	 * 動画リワード可否のセット
	 */
	public void setCanMovieReward(boolean canMovieReward){
		_mCanMovieReward = canMovieReward;
	}

	@Override
	public int getCount() {
		return _mDataSource.length;
	}

	@Override
	public Stage getItem(int position) {
		return _mDataSource[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = _mLayoutInflater.inflate(R.layout.grid_item_stage, null);

			// holderのセット
			holder = new ViewHolder();
			holder.gridItemStage = (GridItemStage) convertView.findViewById(R.id.grid_item_stage);
			convertView.setTag(holder);

			// layout_paramsのセット
            Point screenSize = App.getInstance().getScreenSize();
            // Two columns with three gaps (both edges and the middle): a 1080 px screen with 20 px
            // spacing gives (1080 - 60) / 2 = 510.
            double viewWidth = (screenSize.x - App.getInstance().getResources().getDimension(R.dimen.grid_stage_item_spacing) * 3.0) / 2.0;
            // Height is a fixed ratio of the width; a width of 510 gives about 331 once the int
            // cast truncates it.
            double viewHeight = viewWidth * 0.6496815286624203;
            AbsListView.LayoutParams params = new AbsListView.LayoutParams((int) viewWidth, (int) viewHeight);
            // Size is set only when a cell is inflated; recycled cells keep the size they already
            // have.
            convertView.setLayoutParams(params);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Stage stage = this.getItem(position);
		holder.gridItemStage.draw(stage, _mCanMovieReward);

		return convertView;
	}

	private static class ViewHolder {
		public GridItemStage gridItemStage;
	}

}

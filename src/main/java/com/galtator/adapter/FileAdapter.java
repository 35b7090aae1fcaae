/*
 * Lists the questions of one stage and inserts a native ad row after every three questions.
 * getCount, getItemViewType and getItem share the same interval arithmetic, which maps list
 * positions to question indices. getView branches on the row type: question rows are drawn through
 * a recycled holder, while ad rows request an ad once per position and keep it in a map so that
 * later redraws bind the stored ad. A failed request falls back to a random ad that has already
 * loaded, and reload re-reads the questions and redraws.
 */
package com.galtator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.galtator.App;
import com.galtator.R;
import com.galtator.model.Question;
import com.galtator.ui.ListItemFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.nend.android.NendAdNative;
import net.nend.android.NendAdNativeClient;
import net.nend.android.NendAdNativeViewBinder;
import net.nend.android.NendAdNativeViewHolder;

public class FileAdapter extends ArrayAdapter<Question> {

	private Context _mContext = null;
	private int _mStageNo = 0;
	private Question[] _mDataSource = null;
	private LayoutInflater _mLayoutInflater = null;
	/**
	 * Maps the ad's title and PR label onto views of the row layout; each ad row's holder is
	 * created from it.
	 */
	private NendAdNativeViewBinder _mBinder;
	private NendAdNativeClient _mClient;
	private final int NORMAL = 0;
    private final int AD = 1;
	/**
	 * One row in every four is an ad, which places one ad after each three questions.
	 */
	private final int AD_INTERVAL = 4;
    /**
     * Positions whose ad has loaded, in load order; onFailure shuffles this list to pick a random
     * fallback.
     */
    private List<Integer> _mPositionList = new ArrayList<Integer>();
    /**
     * Loaded ads keyed by list position, so a row that is redrawn later gets the same ad without a
     * new request.
     */
    private HashMap<Integer, NendAdNative> _mLoadedAd = new HashMap<Integer, NendAdNative>();


	public FileAdapter(Context context, int stageNo) {
		// Resource id 0 is passed because getView inflates its own layout.
		super(context, 0);
		_mContext = context;
		_mStageNo = stageNo;
		_mLayoutInflater = LayoutInflater.from(context);
		_mDataSource = Question.getQuestions(context, _mStageNo);

        // Nend Ad初期化
        _mBinder = new NendAdNativeViewBinder.Builder()
                .titleId(R.id.text_view_title)
                .prId(R.id.text_view_pr, NendAdNative.AdvertisingExplicitly.PR)
                .build();
        // The spot id is parsed from a string resource, so a non-numeric value throws
        // NumberFormatException here.
        _mClient = new NendAdNativeClient(context, Integer.parseInt(context.getString(R.string.nend_spot_id)), context.getString(R.string.nend_api_key));
	}

	/**
	 * データソースと表示を更新
	 */
	public void reload() {
		_mDataSource = Question.getQuestions(_mContext, _mStageNo);
		notifyDataSetChanged();
	}

    @Override
    public int getViewTypeCount() {
        // Two view types make the list recycle ad rows and question rows separately, so each
        // convertView reaching getView carries the holder type of its own branch.
        return 2;
    }

    /**
     * Rows 3, 7 and 11 give (p + 1) % 4 == 0 and are ads; rows 0–2 and 4–6 are questions.
     */
    @Override
    public int getItemViewType(int position) {
        // 広告枠
        return (position + 1) % AD_INTERVAL == 0 ? AD : NORMAL;
    }

    @Override
    public boolean isEnabled(int position) {
        // 広告枠はタップで問題を開かない
        return getItemViewType(position) != AD;
    }

	@Override
	public int getCount() {
        // Each three questions add one ad row: 7 questions give 7 / 3 = 2 ads and 9 rows, with ads
        // at rows 3 and 7; 2 questions give no ad and 2 rows.
        int count = _mDataSource.length;
        int adCount = count / (AD_INTERVAL - 1);
        if (adCount > 0)
            count += adCount;
        return count;
	}

	/**
	 * Subtracts the ad rows above this row: row 4 maps to 4 - 1 = 3 and row 8 maps to 8 - 2 = 6.
	 */
	@Override
	public Question getItem(int position) {
        // 広告枠を除いた元データの位置
        int originalPostion = (position - position / AD_INTERVAL);
        return _mDataSource[originalPostion];

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == AD) {
            // A cached ad is bound into a recycled ad view, whose tag is already an ad holder.
            if (_mLoadedAd.containsKey(position)) {
                if (convertView == null) {
                    convertView = _mLayoutInflater.inflate(R.layout.list_item_file, null);
                    convertView.setTag(_mBinder.createViewHolder(convertView));
                }
                final NendAdNativeViewHolder adHolder = (NendAdNativeViewHolder) convertView.getTag();
                _mLoadedAd.get(position).intoView(adHolder);
            } else {
                // 広告枠
                convertView = _mLayoutInflater.inflate(R.layout.list_item_file, null);

                // holderのセット
                final NendAdNativeViewHolder adHolder = _mBinder.createViewHolder(convertView);
                convertView.setTag(adHolder);
                // With nothing cached, a fresh view is inflated whatever convertView holds, and
                // the callback binds into the holder captured just above.
                _mClient.loadAd(new NendAdNativeClient.Callback() {
                    @Override
                    public void onSuccess(NendAdNative ad) {
                        // logging
                        App.Log("広告取得成功");

                        // 広告を取得しリストに配置
                        _mLoadedAd.put(position, ad);
                        // Recorded so that onFailure can choose among the ads already loaded.
                        _mPositionList.add(position);
                        _mLoadedAd.get(position).intoView(adHolder);

                    }

                    @Override
                    public void onFailure(NendAdNativeClient.NendError nendError) {
                        // logging
                        App.Log("広告取得失敗 " + nendError.getMessage());

                        // すでに取得したViewを表示
                        if (!_mLoadedAd.isEmpty()) {
                            // Taking the first entry after a shuffle shows a random earlier ad; if
                            // nothing has loaded yet, the row gets no ad.
                            Collections.shuffle(_mPositionList);
                            _mLoadedAd.get(_mPositionList.get(0)).intoView(adHolder);
                        }
                    }
                });
            }
            // An ad row draws the question of the row above it: the ad at row 7 uses getItem(6),
            // which is question index 5.
            Question question = getItem(position - 1);
            ListItemFile listItemFile = (ListItemFile) convertView.findViewById(R.id.list_item_file);
            listItemFile.drawAd(question);
        } else {
            ViewHolder holder = null;
            // Question rows reuse convertView and its holder, so the view lookup runs only on
            // inflation.
            if (convertView == null) {
                convertView = _mLayoutInflater.inflate(R.layout.list_item_file, null);

                holder = new ViewHolder();
                holder.listItemFile = (ListItemFile) convertView.findViewById(R.id.list_item_file);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Question question = getItem(position);
            holder.listItemFile.draw(question);
        }

		return convertView;
	}

	private static class ViewHolder {
		public ListItemFile listItemFile;
	}

}

/*
 * Adapts a list of message comments to list rows by inflating one row layout per recycled view and
 * filling it from the comment at that position. Rows are reused through a holder kept in the
 * view's tag, so each bind must set every view it touches. The comment's type chooses between two
 * status-mark rows (red undone, green done) and a plain content row.
 */
package com.pelnezo.ivms8700.messages.msgnew;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.messages.bean.MsgComment;
import com.pelnezo.ivms8700.widget.AlwaysMarqueeTextView;

import java.util.List;

/**
 * 留言适配
 */
public class MsgCommentAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Stays null until setComments is called, and getCount reports 0 while it is null.
	 */
	private List<MsgComment> comments;

	public MsgCommentAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setComments(List<MsgComment> comments) {
		// The list is held by reference, so changes made to it later by the caller show up on the
		// next layout pass.
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments == null ? 0 : comments.size();
	}

	public MsgComment getComment(int position) {
		// Returns null for a null or empty list; for any other list an out-of-range position
		// throws from List.get.
		return comments == null || comments.size() == 0 ? null : comments
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return getComment(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MsgComment comment = getComment(position);
		if (null != comment) {
			CommentViewHolder holder;
			// Inflates and looks up the child views only for a new row; a recycled row takes its
			// cached holder from the tag.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.msg_comment_list_item, null);
				holder = new CommentViewHolder();
				holder.nameView = (AlwaysMarqueeTextView) convertView
						.findViewById(R.id.tv_name);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.rootLayout = (LinearLayout) convertView
						.findViewById(R.id.rl_main);
				holder.markView = (TextView) convertView
						.findViewById(R.id.tv_mark);
				convertView.setTag(holder);
			} else {
				holder = (CommentViewHolder) convertView.getTag();
			}
			bindView(holder, comment);
		}

		return convertView;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void bindView(CommentViewHolder holder, MsgComment comment) {
		if (null == holder || null == comment) {
			return;
		}
		holder.contentView.setText(comment.getContent());
		holder.nameView.setText(comment.getName());
		holder.timeView.setText(comment.getHandleTime());

		// Types 0 and 1 hide the content and show a coloured mark with an icon and background, and
		// type 2 shows the content with no mark or background. Any other type leaves the recycled
		// row as it was last bound.
		switch (comment.getType()) {
		case 0:
			holder.contentView.setVisibility(View.GONE);
			holder.markView.setVisibility(View.VISIBLE);
			holder.markView.setText(R.string.msg_comment_undone);
			holder.markView.setTextColor(Color.parseColor("#ee3035"));
			Drawable undoneIcon = activity.getResources().getDrawable(
					R.drawable.msg_mark_undone);
			// setCompoundDrawables draws the icon with its bounds exactly as given, so it must
			// have bounds. Here the icon keeps its intrinsic size and is moved 3 pixels down: for
			// a 20x20 icon the bounds are (0,3)-(20,23).
			undoneIcon.setBounds(0, 3, undoneIcon.getIntrinsicWidth(),
					undoneIcon.getIntrinsicHeight() + 3);
			holder.markView.setCompoundDrawables(undoneIcon, null, null, null);
			holder.rootLayout.setBackground(activity.getResources()
					.getDrawable(R.drawable.msg_mark_undone_bg));
			break;
		case 1:
			holder.contentView.setVisibility(View.GONE);
			holder.markView.setVisibility(View.VISIBLE);
			holder.markView.setText(R.string.msg_comment_done);
			holder.markView.setTextColor(Color.parseColor("#45b52b"));
			Drawable doneIcon = activity.getResources().getDrawable(
					R.drawable.msg_mark_done);
			doneIcon.setBounds(0, 3, doneIcon.getIntrinsicWidth(),
					doneIcon.getIntrinsicHeight() + 3);
			holder.markView.setCompoundDrawables(doneIcon, null, null, null);
			holder.rootLayout.setBackground(activity.getResources()
					.getDrawable(R.drawable.msg_mark_done_bg));
			break;
		case 2:
			holder.contentView.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE, so the mark keeps its space in the row.
			holder.markView.setVisibility(View.INVISIBLE);
			holder.rootLayout.setBackground(null);
			break;
		}
	}

	private static final class CommentViewHolder {
		private AlwaysMarqueeTextView nameView;
		private TextView timeView;
		private TextView contentView;
		private TextView markView;
		private LinearLayout rootLayout;
	}

}

/*
 * Turns a Levels activity's lists into ListView rows, two level buttons per row, with the highest
 * levels at the top and level 1 at the bottom. Row counts and contents come only from position
 * plus the activity's tag and lists, not from getItem. Every mode ends with a help row; annex and
 * season modes start with a title row, and season mode stacks valentine, christmas and halloween
 * blocks split by divider rows. Tapping an unlocked button starts Main with its level and tag,
 * then finishes the list.
 */
package com.galvavex.android_100fl;

import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LevelsAdapter extends BaseAdapter {
	private Levels context;
	LayoutInflater inflater;
	/**
	 * Set by the first accepted tap and by Levels while its loading screen runs; while true, level
	 * buttons ignore taps.
	 */
	private boolean lockClock = false;

	public LevelsAdapter(Levels context) {
		this.context = context;
		inflater = LayoutInflater.from(context.getApplicationContext());
	}

	public void setLockClock(boolean b) {
		lockClock = b;
	}

	@Override
	public int getCount() {
		if (context.tag == Levels.LEVELTAG_ANNEX) {
			if (this.context.levels.size() % 2 != 0) {
				return (this.context.levels.size() / 2 + 1) + 2;
			}
			return (this.context.levels.size() / 2) + 2;
		} else if (context.tag == Levels.LEVELTAG_SEASONS) {
			return getHalloweenCount() + getChristmasCount() + getValentineCount() + 4;
		}
		if (this.context.levels.size() % 2 != 0) {
			return (this.context.levels.size() / 2 + 1) + 1;
		}
		return (this.context.levels.size() / 2) + 1;
	}

	/**
	 * Fixed at 8 rows per block, independent of the season list sizes built by Levels.
	 */
	private int getHalloweenCount() {
		return 8;
	}

	private int getChristmasCount() {
		return 8;
	}

	private int getValentineCount() {
		return 8;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	 if (context.tag == Levels.LEVELTAG_MAIN) {
	 return getView_default(position);
	 } else if (context.tag == Levels.LEVELTAG_SEASONS) {
	 return getView_seasons(position);
	 }
	 return getView_annex(position);
	 }

	/**
	 * Row p shows indices (count - 2 - p) * 2 and the next one, counting down the list. With 100
	 * levels (51 rows) row 0 shows indices 98 and 99 and row 49 shows 0 and 1; with an odd size
	 * the top row pairs the last level with an empty placeholder.
	 */
	private View getView_default(int position) {
		View view;
		if (position == getCount() - 1) {
			view = getHelpView();
		} else {
			view = new LinearLayout(this.context);
			((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);
			((LinearLayout) view).setGravity(Gravity.CENTER);
			((LinearLayout) view).addView(getLeftItem(this.context.levels.get((getCount() - 2 - position) * 2)));
			if (position == 0) {
				if (this.context.levels.size() % 2 == 0) {
					((LinearLayout) view).addView(getRightItem(this.context.levels.get(((getCount() - 2 - position) * 2)
							+ 1)));
				} else {
					((LinearLayout) view).addView(inflater.inflate(R.layout.levels_item_null, null));
				}
			} else {
				((LinearLayout) view).addView(getRightItem(this.context.levels
						.get(((getCount() - 2 - position) * 2) + 1)));
			}
		}
		return view;
	}

	/**
	 * Same mapping shifted by the title row: with 39 levels (22 rows) row 1 takes index 38 beside
	 * a placeholder since the size is odd, and row 20 takes indices 0 and 1.
	 */
	private View getView_annex(int position) {
		View view;
		if (position == 0) {
			view = getTitleView();
		} else if (position == getCount() - 1) {
			view = getHelpView();
		} else {
			view = new LinearLayout(this.context);
			((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);
			((LinearLayout) view).setGravity(Gravity.CENTER);
			((LinearLayout) view).addView(getLeftItem(this.context.levels.get((getCount() - 2 - position) * 2)));
			if (position == 1) {
				if (this.context.levels.size() % 2 == 0) {
					((LinearLayout) view).addView(getRightItem(this.context.levels.get(((getCount() - 2 - position) * 2)
							+ 1)));
				} else {
					((LinearLayout) view).addView(inflater.inflate(R.layout.levels_item_null, null));
				}
			} else {
				((LinearLayout) view).addView(getRightItem(this.context.levels
						.get(((getCount() - 2 - position) * 2) + 1)));
			}
		}
		return view;
	}

	/**
	 * With 28 rows: 0 title, 1-8 valentine, 9 divider, 10-17 christmas, 18 divider, 19-26
	 * halloween, 27 help. Each block's first row holds index 14 beside a placeholder and its last
	 * holds indices 0 and 1; for christmas the left index is (17 - p) * 2, so row 10 gives 14 and
	 * row 17 gives 0.
	 */
	private View getView_seasons(int position) {
		View view;
		int key = getSeasonTag(position); // SEASON_VALENTINE, SEASON_CHRISTMAS, SEASON_HALLOWEEN or -1
		if (position == 0) {
			view = getTitleView();
		} else if (position == getCount() - 1) {
			view = getHelpView();
		} else if (position == (getChristmasCount() + getChristmasCount() + 2)) {
			view = getInterval(key);
		} else if (position == (getValentineCount() + 1)) {
			view = getInterval(key);
		} else {

			view = new LinearLayout(this.context);
			((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);
			((LinearLayout) view).setGravity(Gravity.CENTER);

			if (key == Levels.SEASON_VALENTINE) {
				((LinearLayout) view).addView(getLeftItem(context.levels_valentine
						.get((getValentineCount() - position) * 2)));
				if (position == 1) {
					((LinearLayout) view).addView(inflater.inflate(R.layout.levels_item_null, null));
				} else {
					((LinearLayout) view).addView(getRightItem(context.levels_valentine
							.get(((getValentineCount() - position) * 2) + 1)));
				}
			} else if (key == Levels.SEASON_CHRISTMAS) {
				((LinearLayout) view).addView(getLeftItem(context.levels_christmas
						.get(((getChristmasCount() - (position - 2 - getValentineCount()) - 1) * 2))));
				if (position == getChristmasCount() + 2) {
					((LinearLayout) view).addView(inflater.inflate(R.layout.levels_item_null, null));
				} else {
					((LinearLayout) view).addView(getRightItem(context.levels_christmas
							.get(((getChristmasCount() - (position - 2 - getValentineCount()) - 1) * 2) + 1)));
				}
			} else if (key == Levels.SEASON_HALLOWEEN) {
				((LinearLayout) view).addView(getLeftItem(context.levels_halloween
						.get(((getHalloweenCount() - (position - 2 - getChristmasCount() - getValentineCount())) * 2))));
				if (position == getChristmasCount() + getValentineCount() + 3) {
					((LinearLayout) view).addView(inflater.inflate(R.layout.levels_item_null, null));
				} else {
					((LinearLayout) view)
							.addView(getRightItem(context.levels_halloween
									.get(((getHalloweenCount() - (position - 2 - getChristmasCount() - getValentineCount())) * 2)
											+ 1)));
				}
			}
		}
		return view;
	}

	/**
	 * Ranges 1-9, 10-18 and 19-26 include each block's closing divider, so getInterval gets the
	 * season above it; title and help rows give -1.
	 */
	private int getSeasonTag(int position) {
		if (position > 0 && position <= (getValentineCount() + 1)) {
			return Levels.SEASON_VALENTINE;
		} else if (position > (getValentineCount() + 1) && position <= (getValentineCount() + getChristmasCount() + 2)) {
			return Levels.SEASON_CHRISTMAS;
		} else if (position > (getValentineCount() + getChristmasCount() + 2) && position < getCount() - 1) {
			return Levels.SEASON_HALLOWEEN;
		}
		return -1;
	}

	private View getInterval(int key) {
		View view;
		if (key == Levels.SEASON_VALENTINE) {
			view = inflater.inflate(R.layout.levels_title_cutline_valentine, null);
		} else {
			view = inflater.inflate(R.layout.levels_title_cutline_christmas, null);
		}
		return view;
	}

	public View getHelpView() {
		View view = null;
		if (context.tag == Levels.LEVELTAG_ANNEX) {
			view = inflater.inflate(R.layout.help_annex, null);
		} else if (context.tag == Levels.LEVELTAG_SEASONS) {
			view = inflater.inflate(R.layout.help_seasons, null);
		} else {
			view = inflater.inflate(R.layout.help, null);
		}

		view.findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, Help.class));
			}
		});

		return (View) view;
	}

	public View getTitleView() {
		View view = null;
		if (context.tag == Levels.LEVELTAG_SEASONS) {
			view = inflater.inflate(R.layout.levelstitle_seasons, null);
		} else {
			view = inflater.inflate(R.layout.levelstitle, null);
		}
		return (View) view;
	}

	private View getLeftItem(final LevelsBean level) {
		View view;
		if (context.tag == Levels.LEVELTAG_ANNEX) {
			view = inflater.inflate(R.layout.levels_item_left_annex, null);
		} else if (context.tag == Levels.LEVELTAG_SEASONS) {
			view = inflater.inflate(R.layout.levels_item_left_seasons, null);
		} else {
			view = inflater.inflate(R.layout.levels_item_left, null);
		}
		return initItemView((FrameLayout) view, level);
	}

	private View getRightItem(final LevelsBean level) {
		View view;
		if (context.tag == Levels.LEVELTAG_ANNEX) {
			view = inflater.inflate(R.layout.levels_item_right_annex, null);
		} else if (context.tag == Levels.LEVELTAG_SEASONS) {
			view = inflater.inflate(R.layout.levels_item_right_seasons, null);
		} else {
			view = inflater.inflate(R.layout.levels_item_right, null);
		}
		return initItemView((FrameLayout) view, level);
	}

	/**
	 * Locked beans keep the layout's default text and get no click handler, so they cannot be
	 * opened.
	 */
	private FrameLayout initItemView(FrameLayout view, final LevelsBean level) {
		TextView text1 = (TextView) (view.findViewById(R.id.ItemText1));
		if (!level.isLock()) {
			text1.setText("" + level.getLevel()); // 获取数组中的数据，并显示
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Setting lockClock first stops a second tap from launching Main twice. Annex
					// beans are numbered from 1 but sent as level + 100, so annex level 3 becomes
					// 103; other tags send their number unchanged.
					if (!lockClock) {
						LoadingControl.getInstance().setAppGoToBackground(false);
						lockClock = true;
						context.playSound("button");
						Intent intent = new Intent(context, Main.class);
						if (level.getTag() == Levels.LEVELTAG_ANNEX) {
							intent.putExtra(Global.LEVEL, level.getLevel() + 100);
						} else {
							intent.putExtra(Global.LEVEL, level.getLevel());
						}
						intent.putExtra(Levels.LEVELTAG, level.getTag());
						context.startActivity(intent);
						context.finish();
					}
				}
			});
		}
		return (FrameLayout) view;
	}
}

/*
 * Makes one full-screen ImageView per page, choosing its image source by which constructor was
 * used: asset paths open through the AssetManager, episode beans decode from the file path they
 * hold. Each page is decoded on the calling thread when the pager asks for it and removed from the
 * container when the pager destroys it.
 */
package app.zoomable.imageview.sample;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.zalvitix.activity.Episode_Slide_Show_Activity;
import app.zalvitix.bean.EpisodeInformationBean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// Pages of an episode: asset paths, or the downloaded files of the episode's images
public class SamplePagerAdapter extends PagerAdapter {
	private List<String> assetPaths;
	private List<EpisodeInformationBean> images;

	public SamplePagerAdapter(ArrayList<String> paths, int episodeNo) {
		this.assetPaths = paths;
	}

	public SamplePagerAdapter(List<EpisodeInformationBean> list, int episodeNo, int flag) {
		this.images = list;
	}

	@Override
	public int getCount() {
		// Each constructor sets only one of the two lists, and the other stays null.
		return assetPaths != null ? assetPaths.size() : images.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final ImageView page = new ImageView(container.getContext());
		page.setImageBitmap(loadPage(page, position));
		// Tapping a page calls showOpton on the hosting activity, so the container's context must
		// be an Episode_Slide_Show_Activity.
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Episode_Slide_Show_Activity) v.getContext()).showOpton();
			}
		});
		container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return page;
	}

	private Bitmap loadPage(View page, int position) {
		if (images != null)
			return BitmapFactory.decodeFile(images.get(position).getEpisodePath());
		try {
			InputStream input = page.getContext().getAssets().open(assetPaths.get(position));
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			// A missing or unreadable asset leaves the page blank instead of failing the pager.
			return null;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so identity comparison is
		// enough.
		return view == object;
	}
}

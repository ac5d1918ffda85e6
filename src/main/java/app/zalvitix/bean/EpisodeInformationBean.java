package app.zalvitix.bean;

/**
 * Plain holder for one stored image of an episode. ZalvitixDatabase also builds partly filled
 * instances as db4o query templates, where null fields and a false isDownload are ignored when
 * matching.
 */
public class EpisodeInformationBean {
	private String episodeId;
	private String imageId;
	private String episodePath;
	private String imageurl;
	private boolean isDownload;

	public EpisodeInformationBean() {

	}

	public EpisodeInformationBean(String episodeId) {
		this.episodeId = episodeId;
	}

	public EpisodeInformationBean(String episodeId, String imageId) {
		this.episodeId = episodeId;
		this.imageId = imageId;
	}

	/**
	 * The int parameter is never read. It only tells this overload apart from (episodeId,
	 * imageId), so a template can match on episodeId and imageurl together.
	 */
	public EpisodeInformationBean(String episodeId, String imgUrl,int flag) {
		this.episodeId = episodeId;
		this.imageurl = imgUrl;
	}

	/**
	 * @param episodePath
	 *            the episodePath to set
	 */
	public void setEpisodePath(String episodePath) {
		this.episodePath = episodePath;
	}

	/**
	 * @return the episodePath
	 */
	public String getEpisodePath() {
		return episodePath;
	}

	/**
	 * @param episode_id
	 *            the episode_id to set
	 */
	public void setEpisodeId(String episode_id) {
		this.episodeId = episode_id;
	}

	/**
	 * @return the episode_id
	 */
	public String getEpisodeId() {
		return episodeId;
	}

	/**
	 * @param imageId
	 *            the imageId to set
	 */
	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	/**
	 * @return the imageId
	 */
	public String getImageId() {
		return imageId;
	}

	/**
	 * @param imageurl
	 *            the imageurl to set
	 */
	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	/**
	 * @return the imageurl
	 */
	public String getImageurl() {
		return imageurl;
	}

	/**
	 * @param isDownload
	 *            the isDownload to set
	 */
	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}

	/**
	 * @return the isDownload
	 */
	public boolean isDownload() {
		return isDownload;
	}

}

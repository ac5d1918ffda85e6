package app.zalvitix.bean;

/**
 * One stored episode entry. ZalvitixDatabase also uses partly filled instances as query templates,
 * where null fields, 0 ints and false booleans are ignored when matching.
 */
public class EpisodeListInformationBean {
	private String episodeId;
	private String episodeName;
	private String episodeNumber;
	private String episodeLocalPath;
	private String episodeTitle;
	/**
	 * Every int flag defaults to 0, so a template from these constructors never filters on them.
	 * The flags are set only through their setters, and setPurchaseEpisodeDownload and
	 * setEpisodeAvailable write 1.
	 */
	private int lastEpisodePageNo;
	private int isAvailable;
	private int isPurchased;
	private boolean isUninstall;
	private int isDownload;
	private boolean isDefault;

	public EpisodeListInformationBean() {

	}

	/**
	 * Builds a template that matches on title only. ZalvitixDatabase uses it for bookmark,
	 * uninstall and purchase updates.
	 */
	public EpisodeListInformationBean(String episodeTitle) {
		this.episodeTitle = episodeTitle;
	}

	/**
	 * The int parameter is never read. It only tells this overload apart from the title-only
	 * constructor, so a template can match on episodeId alone.
	 */
	public EpisodeListInformationBean(String episodeId, int temp) {
		this.episodeId = episodeId;
	}

	
	public EpisodeListInformationBean(String episodeTitle, String episodeName) {
		this.episodeTitle = episodeTitle;
		this.episodeName = episodeName;
	}

	public EpisodeListInformationBean(String episodeTitle, String episodeName, String episodeId) {
		this.episodeTitle = episodeTitle;
		this.episodeName = episodeName;
		this.episodeId = episodeId;
	}

	/**
	 * @return the episodeName
	 */
	public String getEpisodeName() {
		return episodeName;
	}

	public String getEpisodeTitle() {
		return episodeTitle;
	}

	public void setLastEpisodePageNo(int lastEpisodePageNo) {
		this.lastEpisodePageNo = lastEpisodePageNo;
	}

	/**
	 * @param episodeTitle
	 *            the episodeTitle to set
	 */
	public void setEpisodeTitle(String episodeTitle) {
		this.episodeTitle = episodeTitle;
	}

	// Return the last Episode reading Location
	public int getLastEpisodePageNo() {
		return lastEpisodePageNo;
	}

	/**
	 * @param episodeLocalPath
	 *            the episodeLocalPath to set
	 */
	public void setEpisodeLocalPath(String episodeLocalPath) {
		this.episodeLocalPath = episodeLocalPath;
	}

	/**
	 * @return the episodeLocalPath
	 */
	public String getEpisodeLocalPath() {
		return episodeLocalPath;
	}

	/**
	 * @param isUninstall
	 *            the isUninstall to set
	 */
	public void setUninstall(boolean isUninstall) {
		this.isUninstall = isUninstall;
	}

	/**
	 * @return the isUninstall
	 */
	public boolean isUninstall() {
		return isUninstall;
	}

	/**
	 * @param isPurchased
	 *            the isPurchased to set
	 */
	public void setPurchased(int isPurchased) {
		this.isPurchased = isPurchased;
	}

	/**
	 * @return the isPurchased
	 */
	public int isPurchased() {
		return isPurchased;
	}

	/**
	 * @param episodeId
	 *            the episodeId to set
	 */
	public void setEpisodeId(String episodeId) {
		this.episodeId = episodeId;
	}

	/**
	 * @return the episodeId
	 */
	public String getEpisodeId() {
		return episodeId;
	}

	/**
	 * @param isAvailable
	 *            the isAvailable to set
	 */
	public void setIsAvailable(int isAvailable) {
		this.isAvailable = isAvailable;
	}

	/**
	 * @return the isAvailable
	 */
	public int getIsAvailable() {
		return isAvailable;
	}

	/**
	 * @param isDownload
	 *            the isDownload to set
	 */
	public void setIsDownload(int isDownload) {
		this.isDownload = isDownload;
	}

	/**
	 * @return the isDownload
	 */
	public int getIsDownload() {
		return isDownload;
	}

	/**
	 * @param episodeNumber
	 *            the episodeNumber to set
	 */
	public void setEpisodeNumber(String episodeNumber) {
		this.episodeNumber = episodeNumber;
	}

	/**
	 * @return the episodeNumber
	 */
	public String getEpisodeNumber() {
		return episodeNumber;
	}

	/**
	 * @param isDefault
	 *            the isDefault to set
	 */
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * @return the isDefault
	 */
	public boolean isDefault() {
		return isDefault;
	}
}

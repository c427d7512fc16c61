/*
 * Persists download records in the download_info table, one row per unique url. Static helpers
 * find, delete or update rows by url, and can move every loading row to failed in a single update.
 * Instances carry progress, file and status data through plain getters and setters, plus an
 * in-memory cancel flag that is never stored.
 */
package com.nortarix.android.db;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.nortarix.android.http.SameDownloadManager;
import com.nortarix.android.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

@Table(name = "download_info")
public class DownloadInfo extends Common implements Serializable{
	private static final long serialVersionUID = -8532574418370896929L;
	@Column(name = "loaded_size")
	private long loaded_size;
	@Column(name = "total_size")
	private long total_size;
	@Column(name = "mime_type")
	private String mime_type;
	@Column(name = "title")
	private String title;
	/**
	 * Saving a url that is already in the table replaces the existing row instead of failing. This
	 * is what lets get, deleteByUrl and updateStatus treat url as the record's key.
	 */
	@Column(name = "url", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	private String url;
	@Column(name = "path")
	private String path;
	@Column(name = "detail")
	private String detail;
	@Column(name = "status")
	private int status;
	/**
	 * Holds -1 until a real id is set.
	 */
	@Column(name = "download_id")
	private long download_id = -1;
	
	/**
	 * Has no Column annotation, so it is not stored in the table and a freshly constructed or
	 * loaded record starts with false.
	 */
	private boolean is_cancel = false;
	
	
	public long getLoaded_size() {
		return loaded_size;
	}

	public void setLoaded_size(long loaded_size) {
		this.loaded_size = loaded_size;
	}

	public long getTotal_size() {
		return total_size;
	}

	public void setTotal_size(long total_size) {
		this.total_size = total_size;
	}

	public String getMime_type() {
		return mime_type;
	}

	public void setMime_type(String mime_type) {
		this.mime_type = mime_type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean is_cancel() {
		return is_cancel;
	}

	public void setIs_cancel(boolean is_cancel) {
		this.is_cancel = is_cancel;
	}
	
	

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getDownload_id() {
		return download_id;
	}

	public void setDownload_id(long download_id) {
		this.download_id = download_id;
	}

	public DownloadInfo() {
		super();
	}
	
	/**
	 * An empty url returns null without querying. Otherwise executeSingle yields the first row
	 * with that url, or null when none matches.
	 */
	public static DownloadInfo get(String url) {
		if(StringUtils.isEmpty(url)) {
			return null;
		}
		return new Select().from(DownloadInfo.class).where("url = ?", url).executeSingle();
	}
	
	
	/**
	 * Does nothing when the url is empty or no row matches.
	 */
	public static void deleteByUrl(String url) {
		DownloadInfo info = get(url);
		if (info != null) {
			info.delete();
		}
	}
	
	public static void deleteById(Long id) {
		DownloadInfo.delete(DownloadInfo.class, id);
	}

	/**
	 * Writes straight to the table, so DownloadInfo objects already in memory keep their old
	 * status until reloaded.
	 */
	public static void updateStatus(String url, int status) {
		new Update(DownloadInfo.class).set("status = ?", status).where("url = ?", url).execute();
	}
	
	/**
	 * Only rows at STATUS_LOADING change; rows in any other status are left as they are.
	 */
	public static void setAllLoadingToFailed() {
		new Update(DownloadInfo.class).set("status = ?", SameDownloadManager.STATUS_FAILED).where("status = ?", SameDownloadManager.STATUS_LOADING).execute();
	}
	
	public static List<DownloadInfo> getAll() {
        return new Select().from(DownloadInfo.class).execute();
	}
	
}

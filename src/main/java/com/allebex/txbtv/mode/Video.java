/*
 * Carries one playable item's metadata. It is Serializable so that a list of these can travel in
 * an Intent extra, which is how PlayerActivity receives its playList. It has only plain getters
 * and setters with no checks. Its fields are package-private, so classes in this package can also
 * reach them directly.
 */
package com.allebex.txbtv.mode;

import java.io.Serializable;

public class Video implements Serializable  {

	/**
	 * A fixed value, so deserialization compares against this number rather than one computed from
	 * the class shape.
	 */
	private static final long serialVersionUID = -539129552113391672L;

	int vid;
	String title;
	long _time;
	String thumbnail;		// thumbnail url
	String thumbnail2;
	String videoURL;		// video url
	int playCount;
	String allTime;			// the whole time
	String addTime; 		// date and time
	String size;
	int totalNum;
	boolean _leEnable;		// true: play through a Letv request
	String _leCode;
	String _tvleCode;	

	/**
	 * Leaves every field at its default: null strings, zero numbers and false.
	 */
	public Video() {

	}

	/**
	 * Sets ten fields. It leaves _time at 0, _leEnable false and both code strings null, so those
	 * must be set through their setters.
	 */
	public Video(int vid, String title, String thumbnail, String thumbnail2, String videoURL, int playCount, String allTime,
			String addTime, String size, int totalNum) {
		this.vid = vid;
		this.title = title;
		this.thumbnail = thumbnail;
		this.thumbnail2 = thumbnail2;
		this.videoURL = videoURL;
		this.playCount = playCount;
		this.allTime = allTime;
		this.addTime = addTime;
		this.size = size;
		this.totalNum = totalNum;
	}

	public int getVid() {
		return vid;
	}

	public void setVid(int vid) {
		this.vid = vid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getThumbnail2() {
		return thumbnail2;
	}

	public void setThumbnail2(String thumbnail2) {
		this.thumbnail2 = thumbnail2;
	}

	public String getVideoURL() {
		return videoURL;
	}

	public void setVideoURL(String videoURL) {
		this.videoURL = videoURL;
	}

	public int getPlayCount() {
		return playCount;
	}

	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}

	public String getAllTime() {
		return allTime;
	}

	public void setAllTime(String allTime) {
		this.allTime = allTime;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
	
	public long getTime(){
		return this._time;
	}
	
	public void setTime(long num){
		this._time = num;
	}
	
	/**
	 * When true, PlayerActivity plays from a URL fetched with getTVLeCode() instead of
	 * getVideoURL().
	 */
	public void setLeEnable(boolean _val){
		this._leEnable = _val;
	}
	
	public boolean getLeEnable(){
		return _leEnable;
	}
	
	public void setLeCode(String _code){
		this._leCode = _code;
	}
	
	public String getLeCode(){
		return _leCode;
	}
	
	public void setTVLeCode(String _code){
		this._tvleCode = _code;
	}
	
	public String getTVLeCode(){
		return _tvleCode;
	}
}

/*
 * Mutable holder for one test entry: int readings temp, neiYa, waiYa and shiDu, plus a selection
 * flag, a tag, a title and a zhankai text.
 */
package com.fensatra.detector.bean;

public class TestData {
	/**
	 * The readings and this flag are public, so direct field access and the getters and setters
	 * read and write the same state.
	 */
	public boolean isSelect;
	public int temp;
	public int neiYa;
	public int waiYa;
	public int shiDu;
	private int tag;
	private String title;
	private String zhankai;

	public String getZhankai() {
		return zhankai;
	}

	public void setZhankai(String zhankai) {
		this.zhankai = zhankai;
	}

	public int getTemp()
	{
		return temp;
	}
	public void setTemp(int temp)
	{
		this.temp = temp;
	}
	public int getNeiYa()
	{
		return neiYa;
	}
	public void setNeiYa(int neiYa)
	{
		this.neiYa = neiYa;
	}
	public int getWaiYa()
	{
		return waiYa;
	}
	public void setWaiYa(int waiYa)
	{
		this.waiYa = waiYa;
	}
	public int getShiDu()
	{
		return shiDu;
	}
	public void setShiDu(int shiDu)
	{
		this.shiDu = shiDu;
	}
	public boolean isSelect() {
		return isSelect;
	}
	/**
	 * The setter for the isSelect field is named setSelect, and its getter isSelect, which matches
	 * how a bean boolean property named select is exposed.
	 */
	public void setSelect(boolean select) {
		isSelect = select;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getTag() {
		return tag;
	}
	public void setTag(int tag) {
		this.tag = tag;
	}
}

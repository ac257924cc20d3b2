/*
 * A plain holder for one deal, filled through setters and read back through getters. Every value,
 * including prices, discount and added date, is kept as the exact text it was given, with no
 * parsing or checks, and stays null until set.
 */
package com.pelvaren.toydeals;

public class Deal {
	private String productName;
	private String siteName;
	private String url;
	private String addedDate;
	private String image;
	private String discount;
	private String originalPrice;
	/**
	 * Price, originalPrice and discount are separate strings and nothing here keeps them
	 * consistent, so any arithmetic or formatting belongs to whoever reads the deal.
	 */
	private String price;

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(String addedDate) {
		this.addedDate = addedDate;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getOriginalPrice() {
		return originalPrice;
	}

	public void setOriginalPrice(String originalPrice) {
		this.originalPrice = originalPrice;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}

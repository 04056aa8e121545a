/*
 * One line of the shopping cart (AbladeApp.mCart): the product object it was built from and the
 * name, price, quantity, discount, colour and size chosen for it. Each item makes its own unique
 * id, which the cart uses to find, update and remove it.
 */
package com.oblanor.erp.model;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

public class CartItem {
	private String id;
	private String name;
	private float price;
	private int num;
	private int discount;
	private String color;
	private String spec;
	public JSONObject product;

	public CartItem() {
		id = UUID.randomUUID().toString();
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public int getDiscount() {
		return discount;
	}
	public void setDiscount(int discount) {
		this.discount = discount;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getSpec() {
		return spec;
	}
	public void setSpec(String spec) {
		this.spec = spec;
	}
}

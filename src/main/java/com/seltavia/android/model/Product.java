package com.seltavia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Product implements Parcelable, Serializable {
    public static final Creator CREATOR = new Creator() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    private int quantity; //数量
    private String name; //商品名称
    private String code; //商品货号
    private long price; //商品吊牌价
    private int stock; //商品库存
    private String brand; //品牌
    private String color; //销售颜色
    private long salePrice; //销售价

    private String unit; //单位
    private long createdAt; //上架日期

    private String remark; //备注

    private String cover;
    private int width;
    private int height;

    private int sold; //销量
    private int rating; //评分
    private int views;

    public Product() {
    }

    public Product(Parcel in) {
        quantity = in.readInt();
        name = in.readString();
        code = in.readString();
        price = in.readLong();
        stock = in.readInt();
        brand = in.readString();
        color = in.readString();
        salePrice = in.readLong();

        unit = in.readString();
        createdAt = in.readLong();

        remark = in.readString();

        cover = in.readString();
        width = in.readInt();
        height = in.readInt();
        sold = in.readInt();
        rating = in.readInt();
        views = in.readInt();
    }

    public String getName() {
        return name;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void update(int quantity, String name, String code, long price, int stock,
                     String brand, String color, long salePrice,
                     String unit, long createdAt, String remark, String cover, int sold) {
        this.quantity = quantity;
        this.name = name;
        this.code = code;
        this.price = price;
        this.stock = stock;
        this.brand = brand;
        this.color = color;
        this.salePrice = salePrice;
        this.unit = unit;
        this.createdAt = createdAt;
        this.remark = remark;
        this.cover = cover;
        this.sold = sold;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public void setSalePrice(long salePrice) {
        this.salePrice = salePrice;
    }

    public long getPrice() {
        return price;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getBrand() {
        return brand;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getStock() {
        return stock;
    }

    public void setSold(int sold) {
        this.sold = sold;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getColor() {
        return color;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getSalePrice() {
        return salePrice;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getUnit() {
        return this.unit;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public String getRemark() {
        return remark;
    }

    public String getCover() {
        return cover;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSold() {
        return sold;
    }

    public int getRating() {
        return rating;
    }

    public int getViews() {
        return views;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(quantity);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeLong(price);
        dest.writeInt(stock);
        dest.writeString(brand);
        dest.writeString(color);
        dest.writeLong(salePrice);
        dest.writeString(unit);
        dest.writeLong(createdAt);
        dest.writeString(remark);
        dest.writeString(cover);

        dest.writeInt(width);
        dest.writeInt(height);

        dest.writeInt(sold);
        dest.writeInt(rating);
        dest.writeInt(views);
    }
}

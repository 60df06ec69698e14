/*
 * Describes a scene entry: group code, image, name, number, target object type and object id. It
 * implements Parcelable so it can be placed in an Intent or Bundle. writeToParcel writes the six
 * strings in a fixed order, and CREATOR reads them back in that same order into a new instance.
 */
package com.wc.wisecreatehomeautomation.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 情景模式model
 */
public class SceneryModel implements Parcelable {
	private String groupCode;
	private String sceneImage;// 情景图片
	private String sceneName;// 情景名称
	private String sceneNO;// 情景编号
	private String objectType;// 操作对象类型(0：情景组；1：房间；2：设备)
	private String objectID;// 对象ID(物品代码或设备代码)

	public SceneryModel() {
	}

	/**
	 * Sets only image and name; the other fields stay null.
	 */
	public SceneryModel(String sceneImage, String sceneName) {
		this.sceneImage = sceneImage;
		this.sceneName = sceneName;
	}

	/**
	 * groupCode is not a parameter here and stays null until setgroupCode is called.
	 */
	public SceneryModel(String sceneImage, String sceneName, String sceneNO, String objectType, String objectID) {
		this.sceneImage = sceneImage;
		this.sceneName = sceneName;
		this.sceneNO = sceneNO;
		this.objectType = objectType;
		this.objectID = objectID;
	}

	public String getgroupCode() {
		return groupCode;
	}

	public void setgroupCode(String groupCode) {
		this.groupCode = groupCode;
	}

	public String getSceneImage() {
		return sceneImage;
	}

	public void setSceneImage(String sceneImage) {
		this.sceneImage = sceneImage;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	public String getSceneNO() {
		return sceneNO;
	}

	public void setSceneNO(String sceneNO) {
		this.sceneNO = sceneNO;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectID() {
		return objectID;
	}

	public void setObjectID(String objectID) {
		this.objectID = objectID;
	}

	/**
	 * groupCode is not included in this text.
	 */
	@Override
	public String toString() {
		return "Scenery [sceneImage=" + sceneImage + ", sceneName=" + sceneName + ", sceneNO=" + sceneNO
				+ ", objectType=" + objectType + ", objectID=" + objectID + "]";
	}

	// Parcelable
	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match createFromParcel field for field. The parcel stores the strings
		// without names, so swapping two writes would swap those values on the reading side.
		dest.writeString(groupCode);
		dest.writeString(sceneImage);
		dest.writeString(sceneName);
		dest.writeString(sceneNO);
		dest.writeString(objectType);
		dest.writeString(objectID);
	}

	public static final Parcelable.Creator<SceneryModel> CREATOR = new Creator<SceneryModel>() {
		@Override
		public SceneryModel[] newArray(int size) {
			return new SceneryModel[size];
		}

		@Override
		public SceneryModel createFromParcel(Parcel source) {
			SceneryModel scenery = new SceneryModel();
			scenery.groupCode = source.readString();
			scenery.sceneImage = source.readString();
			scenery.sceneName = source.readString();
			scenery.sceneNO = source.readString();
			scenery.objectType = source.readString();
			scenery.objectID = source.readString();
			return scenery;
		}
	};
}

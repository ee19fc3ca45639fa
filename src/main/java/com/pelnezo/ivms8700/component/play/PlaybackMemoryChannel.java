/*
 * Parcelable record of a playback channel in a window: channel number, start time, stream type,
 * window index, name and order, plus offsets into the recording file. The only constructor is
 * private and used by CREATOR, so instances come from unparcelling. Sorting is by order.
 */
package com.pelnezo.ivms8700.component.play;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaybackMemoryChannel  implements Parcelable,Comparable{
	//通道号
	private int channelNo=-1;
	//开始时间
	private long startTime=-1;
	
	private int streamType=-1;
	//窗口下标
	private int windowIndex=-1;
	//通道名
	private String name=null;
	//窗口顺序
	private int order=-1;
	/**
	 * These three position fields are never written to or read from the parcel, so after a round
	 * trip they hold 0.
	 */
	private long startPosition = 0; // 录像文件起始时间偏移
	private long endPosition = 0; //  录像文件结束时间偏移
	private long currentPosition = 0;
	
	

	public int getOrder() {
		return order;
	}
	/**
	 * Returns 1, 0 or -1 as this order is greater than, equal to or less than the other. Orders 3
	 * and 1 give 1.
	 */
	public int compareOrder(PlaybackMemoryChannel another){
		int result=this.getOrder()>another.getOrder()?1:
			(this.getOrder()==another.getOrder()?0:-1);
		return result;
	}
	@Override
	public int compareTo(Object another) {
		PlaybackMemoryChannel tempChannel=(PlaybackMemoryChannel)another;
		return this.compareOrder(tempChannel);
	}
	
	
	public static final Parcelable.Creator<PlaybackMemoryChannel> CREATOR = new Parcelable.Creator<PlaybackMemoryChannel>(){

		@Override
		public PlaybackMemoryChannel createFromParcel(Parcel source) {
			return new PlaybackMemoryChannel(source);
		}

		@Override
		public PlaybackMemoryChannel[] newArray(int i) {
			return new PlaybackMemoryChannel[i];
		}
		
	};
    /**
     * Read order must match writeToParcel: int, long, int, int, String, int.
     */
    private PlaybackMemoryChannel(Parcel parcel) {    
    	channelNo=parcel.readInt();
    	startTime=parcel.readLong();
    	streamType=parcel.readInt();
    	windowIndex=parcel.readInt();
    	name=parcel.readString();
    	order=parcel.readInt();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(channelNo);
		dest.writeLong(startTime);
		dest.writeInt(streamType);
		dest.writeInt(windowIndex);
		dest.writeString(name);
		dest.writeInt(order);
	}



}

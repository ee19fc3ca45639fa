/*
 * Parcelable record of one channel shown in a window: channel number, start and end time, stream
 * type, window index, name and display order. The value -1 or null means unset. Instances sort by
 * order.
 */
package com.pelnezo.ivms8700.component.play;

import android.os.Parcel;
import android.os.Parcelable;

public class MemoryChannel  implements Parcelable,Comparable{
	//通道号
	private int channelNo=-1;
	//开始时间
	private long startTime=-1;
	//结束时间
	private long endTime=-1;
	
	private int streamType=-1;
	//窗口下标
	private int windowIndex=-1;
	//通道名
	private String name=null;
	//窗口顺序
	private int order=-1;
	public int getOrder() {
		return order;
	}
	/**
	 * Three-way comparison on order. Orders 2 and 5 give -1, 5 and 2 give 1, and equal orders give
	 * 0.
	 */
	public int compareOrder(MemoryChannel another){
		int result=this.getOrder()>another.getOrder()?1:
			(this.getOrder()==another.getOrder()?0:-1);
		return result;
	}
	@Override
	public int compareTo(Object another) {
		MemoryChannel tempChannel=(MemoryChannel)another;
		return this.compareOrder(tempChannel);
	}
	public MemoryChannel() {
		super();
	}
	public static final Parcelable.Creator<MemoryChannel> CREATOR = new Parcelable.Creator<MemoryChannel>(){

		@Override
		public MemoryChannel createFromParcel(Parcel source) {
			return new MemoryChannel(source);
		}

		@Override
		public MemoryChannel[] newArray(int i) {
			return new MemoryChannel[i];
		}
		
	};
  
    /**
     * Must read in exactly the order writeToParcel writes: int, long, long, int, int, String, int.
     * Changing one side alone shifts every later field.
     */
    private MemoryChannel(Parcel parcel) {    
    	channelNo=parcel.readInt();
    	startTime=parcel.readLong();
    	endTime=parcel.readLong();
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
		dest.writeLong(endTime);
		dest.writeInt(streamType);
		dest.writeInt(windowIndex);
		dest.writeString(name);
		dest.writeInt(order);
	}

}

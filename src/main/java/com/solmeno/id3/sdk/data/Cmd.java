/*
 * Defines named command payloads. DataCmd pairs a name with a value and compares by name only.
 * CommonCmd lists the recognised names and builds DataCmds for them, remembering the last one per
 * constant. Factory builds a DataCmd for any name without touching that enum state.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;

public interface Cmd {

	/**
	 * Equality and hash depend only on name, so two commands with the same name but different data
	 * are equal. Rule.addCmd relies on this to replace a command instead of duplicating it.
	 */
	class DataCmd<T> implements Serializable {
		private String name;
		private T data;

		public DataCmd(String name) {
			this.name = name;
		}
		
		public DataCmd(String name, T data) {
			this.name = name;
			this.data = data;
		}

		public T getData() {
			return data;
		}

		public String getName() {
			return name;
		}
		
		@Override
		public int hashCode() {
			return (null == name ? 0 : name.hashCode()) + 37;
		}

		@Override
		public boolean equals(Object o) {
			if(!(o instanceof DataCmd)){
				return false;
			}
			if(this == o){
				return true;
			}
			DataCmd cmd = (DataCmd)o;
			return name != null && name.equals(cmd.getName());
		}

		/**
		 * Returns this, so a call can be chained right after construction.
		 */
		public DataCmd setData(T data) {
			this.data = data;
			return this;
		}

	}
	
	/**
	  * The enum used to create DataCmd</br>
	  * **/
	public static enum CommonCmd {
		NUMBERS_OF_KEYS("numberOfKeys"),
		BATTERY_PERCENT("batteryPercent"),
		CURRENT_POSITION("currentPosition"),
		TARGET_POSITION("targetPosition"),
		UNKNOW("unkown")
		;
		
		private String name;
		/**
		 * Each enum constant is a single shared instance, so this field holds the most recent
		 * DataCmd built by any caller through setData. getData reflects that last write, and
		 * returns null before the first one.
		 */
		private DataCmd<Object> cmd;
		
		private CommonCmd(String name) {
			this.name = name; 
		}
		
		public String getCmdName() {
	      	return name;
	    }
		
		public Object getData(){
			return cmd != null ? cmd.getData() : null;
		}
		
		public DataCmd<Object> setData(Object data) {
			return cmd = new DataCmd<Object>(name, data);
		}
		
		/**
		 * Matches on the string name, not the constant's identifier. For example, "batteryPercent"
		 * selects BATTERY_PERCENT and stores the data there. A null or unmatched name yields a
		 * command named "unkown" holding the Integer -1.
		 */
		public static DataCmd<Object> newInstance(String name, Object data) {
			if(name != null) {
				CommonCmd[] vs = values();
				for(CommonCmd value : vs){
					if(name.equals(value.getCmdName())){
						return value.setData(data);
					}
				}
			}
			return UNKNOW.setData(-1);
		}

	}
	
	class Factory{
		/**
		 * Builds a fresh command on every call and leaves the shared CommonCmd state untouched.
		 */
		public static DataCmd<Object> createCmd(String name, Object data){
			return new DataCmd<Object>(name, data);
		}
	}

}

/*
 * ActiveAndroid type serializers that store bean-typed columns as JSON text. The abstract JSON
 * base does the conversion with GsonHelper.getCleanGson(), and each nested subclass only names the
 * class to rebuild on read. A null value maps to null in both directions.
 */
package com.nortarix.android.db;

import com.activeandroid.serializer.TypeSerializer;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.utils.GsonHelper;

public final class TypeSerializers {
	
	/**
	 * Rebuilds the users table entity class com.nortarix.android.db.UserInfo from its JSON text.
	 */
	public final static class UserInfo extends JSON {

		@Override
		public Class<?> getDeserializedType() {
			return com.nortarix.android.db.UserInfo.class;
		}
	}
	
	public final static class UserConfigDto extends JSON {
		
		@Override
		public Class<?> getDeserializedType() {
			return com.nortarix.android.db.UserInfo.UserConfigDto.class;
		}
	}

    public final static class UserMetaDto extends JSON {

        @Override
        public Class<?> getDeserializedType() {
            return com.nortarix.android.db.UserInfo.UserMetaDto.class;
        }
    }
	
	public final static class ThirdPartyAccountsDto extends JSON {

		@Override
		public Class<?> getDeserializedType() {
			return com.nortarix.android.bean.ThirdPartyAccountsDto.class;
		}
	}
	
	public final static class ChatMsgMediaNew extends JSON {
		
		@Override
		public Class<?> getDeserializedType() {
			return com.nortarix.android.bean.ChatMsgMediaNew.class;
		}
	}
	
	public final static class ContactGroupDto extends JSON {
		
		@Override
		public Class<?> getDeserializedType() {
			return com.nortarix.android.bean.ContactGroupDto.class;
		}
	}
	
	public final static class PlayItemBean extends JSON {
		
		@Override
		public Class<?> getDeserializedType() {
			return com.nortarix.android.bean.PlayItemBean.class;
		}
	}
	
	public final static class ChannelDetailConfigDto extends JSON {
		
		@Override
		public Class<?> getDeserializedType() {
			return com.nortarix.android.bean.ChannelDetailConfigDto.class;
		}
	}
	
	/**
	 * Subclasses supply only getDeserializedType; the serialized side is always a String column.
	 */
	public abstract static class JSON extends TypeSerializer {

		@Override
		public Class<?> getSerializedType() {
			return String.class;
		}

		@Override
		public String serialize(Object data) {
			if (data == null) {
				return null;
			}
			
			Gson gson = GsonHelper.getCleanGson();
			// When the instance is a Gson it goes through the instrumentation wrapper; otherwise
			// it calls toJson directly.
			return gson instanceof Gson ? NBSGsonInstrumentation.toJson( gson, data) : gson.toJson(data);
		}

		@Override
		public Object deserialize(Object data) {
			if (data == null) {
				return null;
			}
			
			Gson gson = GsonHelper.getCleanGson();
			// The stored value must be a String; the cast fails for any other type.
			String json = (String) data;
			// The target class comes from the subclass, which decides what object the JSON text
			// becomes.
			Class<?> type = getDeserializedType();
			
			return gson instanceof Gson ? NBSGsonInstrumentation.fromJson(gson, json, type) : gson.fromJson(json, type);
		}
	}

}

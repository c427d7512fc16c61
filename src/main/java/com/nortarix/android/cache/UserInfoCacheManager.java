/*
 * Resolves user profiles by id through three levels: a memory LruCache, then the local database
 * through UserInfo.get, then the network. getCacheOrLoadIfNotExist queues listeners per id, starts
 * at most one profile request for each id, and sends the result to every waiting listener;
 * mLoadingUsers marks an id as in flight until onDone. Bulk refreshes go through loadUsers into
 * UserLoader, a message-driven processor that takes queued ids in batches and fetches each batch
 * in one request. Each returned user is saved inside one database transaction, matching contact
 * and catalog rows are updated and events posted, and the loop repeats until the queue is empty.
 * Start, partial success, success and failure of the bulk load are posted as UserLoadStateEvent on
 * the default EventBus.
 */
package com.nortarix.android.cache;

import android.os.Message;
import android.support.v4.util.LruCache;

import com.activeandroid.ActiveAndroid;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ProfileUserInfoDto;
import com.nortarix.android.bean.UserListDto;
import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.AbstractThreadProcessor;
import com.nortarix.android.service.socket.ChatContactEvent;
import com.nortarix.android.service.socket.ChatServiceEvent;
import com.nortarix.android.service.socket.UserLoadStateEvent;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class UserInfoCacheManager {
	private static final String TAG = UserInfoCacheManager.class
			.getSimpleName();
	/**
	 * Guards only the creation of the singleton, not the maps or caches.
	 */
	private static final Object lock = new Object();
	/**
	 * volatile so the double-checked lock in getInstance never hands out a partly built instance.
	 */
	private static volatile UserInfoCacheManager mInstance;

	/**
	 * Priority for cache(): PRIORITY_HIGH also puts the user in memory, PRIORITY_LOW only saves it
	 * to the database.
	 */
	public static final int PRIORITY_LOW = 0;
	public static final int PRIORITY_HIGH = 1;
	
	/**
	 * The LruCache is built with this as its max size and does not override sizeOf, so it counts
	 * entries and holds at most 200 users.
	 */
	private static final int MAX_SIZE_MEMORY_CACHE = 200;
	private static final int LIMIT_LOAD_USER = 50;
	/**
	 * Listeners waiting for a profile request, keyed by user id; an entry is removed once that
	 * request succeeds or fails.
	 */
	private HashMap<Long, List<HttpAPI.Listener<UserInfo>>> mListeners;
	/**
	 * Ids whose profile request is in flight, so that repeated calls for the same id do not start
	 * a second request.
	 */
	private LinkedList<Long> mLoadingUsers;
    private LruCache<Long, UserInfo> mMemoryCache;
	private UserLoader mLoader;
	private UserInfoCacheManager() {
		mListeners = new HashMap<Long, List<HttpAPI.Listener<UserInfo>>>();
		mLoadingUsers = new LinkedList<Long>();
		mMemoryCache = new LruCache<Long, UserInfo>(MAX_SIZE_MEMORY_CACHE);
		mLoader = new UserLoader();
	}

	public static UserInfoCacheManager getInstance() {
		if (mInstance == null) {
			synchronized (lock) {
				if (mInstance == null) {
					mInstance = new UserInfoCacheManager();
				}
			}
		}

		return mInstance;
	}

	/**
	 * Ids of zero or less fail at once with status -1. A memory or database hit answers
	 * synchronously, and a database hit is also copied into memory. Otherwise the listener is
	 * queued and only the first caller for an id starts a request; later callers are answered by
	 * that request's callbacks.
	 */
	public void getCacheOrLoadIfNotExist(final long userId,
			final HttpAPI.Listener<UserInfo> listener) {
		if (userId <= 0) {
			if (listener != null) {
				listener.onFail(-1, "userId is null");
			}
			return;
		}

		final UserInfo user = getCacheAddMemory(userId);
		if (user != null) {
			if (listener != null) {
				listener.onSuccess(user, null);
			}

			return;
		}
		
		// A null listener still starts the load; it just is not registered.
		if (listener != null) {
			List<HttpAPI.Listener<UserInfo>> list = mListeners.get(userId);
			if (list == null) {
				list = new LinkedList<HttpAPI.Listener<UserInfo>>();
			}

			list.add(listener);
			mListeners.put(userId, list);
		}
		
		
		if (!mLoadingUsers.contains(userId)) {
			mLoadingUsers.add(userId);
		}else{
			return;
		}

		LogUtils.d(TAG, "loading user:" + userId);

        // The request is keyed by the id as text (id 42 uses key "42"); the keyed request for that
        // key is stopped before a new one is made under the same key.
        SameApplication.getInstance()
                .mHttp
                .stopKeyedRequest(String.valueOf(userId));
        SameApplication.getInstance().mHttp.withKeyedRequest(String.valueOf(userId)).getDTO(String.format("/user/%s/profile", userId),
                ProfileUserInfoDto.class, new HttpAPI.Listener<ProfileUserInfoDto>() {
                    @Override
                    public void onSuccess(ProfileUserInfoDto result, String message) {
                        super.onSuccess(result, message);
						UserInfo user = null;
                        if (result != null && result.getUser() != null) {
							user = result.getUser();
                            // A fetched profile goes to both memory and the database.
                            cache(user, PRIORITY_HIGH);
                        }

						// Listeners are called even when the response has no user, so onSuccess
						// can deliver a null user.
						if (mListeners != null
								&& mListeners.containsKey(userId)) {
							List<HttpAPI.Listener<UserInfo>> uidListeners = mListeners
									.get(userId);

							LogUtils.d(
									TAG,
									String.format(
											"notifyOuter:%d , %d",
											userId,
											uidListeners != null ? uidListeners
													.size() : 0));

							if (uidListeners != null
									&& uidListeners.size() > 0) {
								for (HttpAPI.Listener<UserInfo> item : uidListeners) {
									item.onSuccess(user, message);
								}
							}

							// Removing the entry means the next call for this id starts with an
							// empty listener list.
							mListeners.remove(userId);
						}
                    }

                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
						if (mListeners != null
								&& mListeners.containsKey(userId)) {
							List<HttpAPI.Listener<UserInfo>> uidListeners = mListeners
									.get(userId);
							if (uidListeners != null
									&& uidListeners.size() > 0) {
								for (HttpAPI.Listener<UserInfo> item : uidListeners) {
									item.onFail(status, message);
								}
							}

							mListeners.remove(userId);
						}
                    }

					@Override
					public void onDone() {
						if (mLoadingUsers != null
								&& mLoadingUsers.contains(userId)) {
							// Long.valueOf makes this call remove(Object); a bare long would widen
							// to the remove(int) index overload instead.
							mLoadingUsers.remove(Long.valueOf(userId));
						}
						super.onDone();
					}
                });
    }

	/**
	 * Reads memory, then the database, but unlike getCacheAddMemory it never copies a database hit
	 * into memory.
	 */
	public UserInfo getCache(final long uid) {
		UserInfo info = mMemoryCache.get(uid);
		if (info != null) {
			LogUtils.d(TAG, "getMemoryCache:" + uid);
		} else {
			info = UserInfo.get(uid);
		}

		return info;
	}

	public UserInfo getCacheAddMemory(final long uid) {
		UserInfo info = mMemoryCache.get(uid);
		if (info != null) {
			LogUtils.d(TAG, "getMemoryCache:" + uid);
		} else {
			info = UserInfo.get(uid);
			if (info != null) {
				addMemoryCache(info);
			}
		}

		return info;
	}

    /**
     * Does nothing for a null user or an id of zero or less.
     */
    public void cache(final UserInfo userInfo, int priority) {
        if (userInfo != null && userInfo.getUserId() > 0) {
            if (priority == PRIORITY_HIGH) {
                addMemoryCache(userInfo);
            }

			userInfo.save();
        }
    }

	public void addMemoryCache(final UserInfo userInfo) {
		if (userInfo != null && userInfo.getUserId() > 0) {
			LogUtils.d(TAG, "addMemoryCache:" + userInfo.getUserId());
			mMemoryCache.put(userInfo.getUserId(), userInfo);
		}
	}

	 /**
	  * The catalog id is derived from the user id. A matching contact gets the user, rebuilds its
	  * sort key, saves and posts UPDATE_CONTACT_USER; a matching catalog gets the user, saves and
	  * posts UPDATE_SINGLE_CONTACT. The user enters memory only when a catalog exists, but is
	  * saved to the database in every valid case.
	  */
	 public void cacheAndUpdateContact(final UserInfo userInfo) {
		 if (userInfo != null && userInfo.getUserId() > 0) {
				String catalogId = ChatCatalog.friendIdToCatalogId(userInfo
						.getUserId());
				ChatContact contact = ChatContact.get(catalogId);
				ChatCatalog catalog = ChatCatalog.get(catalogId);
				if (contact != null) {
					contact.setUserInfo(userInfo);
					contact.createSortkeyAndSave();

					ChatContactEvent ce = new ChatContactEvent(
							ChatContactEvent.ChatContactType.UPDATE_CONTACT_USER);
					ce.contact_id = contact.id;
					EventBus.getDefault().post(ce);
				}

				if (catalog != null) {
					catalog.setUserInfo(userInfo);
					catalog.saveToDb();

					ChatServiceEvent e = new ChatServiceEvent(
							ChatServiceEvent.ChatServiceEventType.UPDATE_SINGLE_CONTACT);
					e.mCatalog = catalog;
					EventBus.getDefault().post(e);

					addMemoryCache(userInfo);
				}

				userInfo.save();
			}
	 }

	/**
	 * Ids go into a set, so duplicates across calls load once.
	 */
	public void loadUsers(final Set<Long> useIds) {
		mLoader.add(useIds);
	}

	public boolean isLoading() {
		return mLoader.isProcessing();
	}

	/**
	 * Runs start, then MSG_READ_ID to readId, then MSG_LOAD to loopLoadUser, and after each
	 * successful batch back to MSG_READ_ID. An empty queue ends with success; a failed or empty
	 * response ends with failure.
	 */
	private class UserLoader extends AbstractThreadProcessor {
		private static final int MSG_READ_ID = 1;
		private static final int MSG_LOAD = 2;

		/**
		 * mLoadQueue is shared between add and readId and always accessed under its own monitor;
		 * mLoadingIds is the batch being fetched.
		 */
		private final Set<Long> mLoadQueue;
		private Set<Long> mLoadingIds;

		public UserLoader() {
			mLoadQueue = new HashSet<Long>();
			mLoadingIds = new HashSet<Long>();
		}

		private void add(final Set<Long> ids) {
			synchronized (mLoadQueue) {
				mLoadQueue.addAll(ids);
			}

			process(null);
		}

		@Override
		protected void start() {
			sendMessage(MSG_READ_ID);
			EventBus.getDefault().post(
					new UserLoadStateEvent(UserLoadStateEvent.LoadState.START));
		}

		@Override
		protected void processMessage(Message msg) {
			switch (msg.what) {
			case MSG_READ_ID:
				readId();
				break;

			case MSG_LOAD:
				loopLoadUser();
				break;

			default:
				break;
			}
		}

		@Override
		protected void end(boolean isSuccess) {
			if (isSuccess) {
				EventBus.getDefault()
						.post(new UserLoadStateEvent(
								UserLoadStateEvent.LoadState.SUCCESED));
			} else {
				EventBus.getDefault()
						.post(new UserLoadStateEvent(
								UserLoadStateEvent.LoadState.FAILED));
			}
		}

		/**
		 * With an empty queue the run ends successfully. Otherwise it moves ids into the batch
		 * until the set runs out or the batch passes LIMIT_LOAD_USER, removes them from the queue
		 * and asks for a load.
		 */
		private void readId() {
			synchronized (mLoadQueue) {
				if (mLoadQueue.size() <= 0) {
					endProcess(true);
				} else {
					Iterator<Long> iterator = mLoadQueue.iterator();
					while (iterator.hasNext()
							&& mLoadingIds.size() <= LIMIT_LOAD_USER) {
						mLoadingIds.add(iterator.next());
					}
					mLoadQueue.removeAll(mLoadingIds);
					sendMessage(MSG_LOAD);
				}
			}
		}

		public void loopLoadUser() {
			if (mLoadingIds.size() <= 0) {
				sendMessage(MSG_READ_ID);
			}

			// The batch is joined with commas, e.g. {3, 8} gives "3,8" in set order, then cleared
			// so the next readId fills a new batch.
			String userIds = StringUtils.join(mLoadingIds.toArray(), ',', 0,
					mLoadingIds.size());
			mLoadingIds.clear();

			SameApplication.getInstance().mHttp
					.getDTO(String.format("/im/users?user_ids=%s", userIds),
							UserListDto.class, new HttpAPI.Listener<UserListDto>() {
								@Override
								public void onSuccess(UserListDto result,
										String message) {
									super.onSuccess(result, message);
									if (result != null && result.users != null) {
										// One transaction for the whole batch; endTransaction sits
										// in finally so the transaction is closed even if a save
										// throws.
										ActiveAndroid.beginTransaction();
										try {
											for (UserInfo userInfo : result.users) {
												cacheAndUpdateContact(userInfo);
											}
											ActiveAndroid
													.setTransactionSuccessful();
										} finally {
											ActiveAndroid.endTransaction();
										}

										EventBus.getDefault()
												.post(new UserLoadStateEvent(
														UserLoadStateEvent.LoadState.SUCCESED_PARTIALLY));
										// Goes back to readId for the next batch.
										sendMessage(MSG_READ_ID);
									} else {
										// A null result ends the whole run as failed; ids not yet
										// taken stay in mLoadQueue.
										endProcess(false);
									}
								}

								@Override
								public void onFail(int status, String message) {
									endProcess(false);
								}
							});
		}
	}
}

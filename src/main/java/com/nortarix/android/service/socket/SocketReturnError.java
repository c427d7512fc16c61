/*
 * Has no fields, so an instance carries nothing beyond being non-null.
 */
package com.nortarix.android.service.socket;

import java.io.Serializable;

/**
 * 服务端回包中的错误；只看是否存在
 */
public class SocketReturnError implements Serializable {

	private static final long serialVersionUID = -3290547768315296422L;
}

/*
 * Cluster node contract for sending a request to a URL and getting the response back as text.
 */
package com.zw.zcf.dao.http;

import com.zw.zcf.sharding.INode;

public interface IHttpCommandDao extends INode {
    public String requestWithResponse(String url);
}

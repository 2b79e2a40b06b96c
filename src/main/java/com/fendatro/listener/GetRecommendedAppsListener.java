/*
 * Callback receiving either a RecommendedApp list on success or an integer error code.
 */
package com.fendatro.listener;

import com.fendatro.data.model.RecommendedApp;

import java.util.List;

public interface GetRecommendedAppsListener {

	void onGetRecommendedAppsSuccess(List<RecommendedApp> list);

	void onGetRecommendedAppsFail(int errorCode);
}

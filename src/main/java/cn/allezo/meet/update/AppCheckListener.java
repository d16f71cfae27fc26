/*
 * Gets either a found app version or a failure with no detail. Both are called on an OkHttp worker
 * thread.
 */
package cn.allezo.meet.update;

/**
 * 版本检查结果
 */
public interface AppCheckListener {

	void onSuccess(AppBean result);

	void onFailed();
}

/*
 * Creates AI sessions for callers and delivers the result through a ResultCallback. createTask
 * refuses work when isDestroy is set and removes the excluded names from the requested list. If
 * the init parameters are ready, it schedules checkAndCreateSession on the shared thread pool,
 * which loads the native libraries and then builds the session. Otherwise it starts an InitTask,
 * forwards that task's response, and sends a download report. When the report's downloadComponent
 * is 0, it also queues a low-priority model download. CREATOR rebuilds instances from a Parcel.
 */
package com.valdanor.almighty.ai.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.almighty.ai.AiSoManager;
import com.valdanor.almighty.ai.context.AiResourceHelper;
import com.valdanor.almighty.ai.context.AlmightyAIModelManager;
import com.valdanor.almighty.ai.context.InitTask;
import com.valdanor.almighty.ai.report.AlmightyAiReporter;
import com.valdanor.almighty.loader.SoLoader;
import com.valdanor.almighty.bean.AiCallback;
import com.valdanor.almighty.bean.AiResponse;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.Priority;
import com.valdanor.almighty.bean.ResultCallback;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.service.ai.AiReleasable;
import com.valdanor.almighty.service.ai.AiService;
import com.valdanor.almighty.service.ai.request.SessionInitParam;
import com.valdanor.almighty.service.parcel.ParcelableService;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AiSessionService extends ParcelableService implements AiService {
	public static final Parcelable.Creator<AiSessionService> CREATOR = new Parcelable.Creator<AiSessionService>() {
        @Override
        public AiSessionService createFromParcel(Parcel source) {
            return new AiSessionService(source);
        }

        @Override
        public AiSessionService[] newArray(int size) {
            return new AiSessionService[size];
        }
    };

	/**
	 * These names are stripped before the per-model loop. pnn is loaded on its own at the start of
	 * checkAndCreateSession.
	 */
	private static final List<String>excludedModels = Arrays.asList("yuv", "pnn");
	/**
	 * Read without a lock from caller threads; volatile makes a write made on another thread
	 * visible.
	 */
	private volatile boolean isDestroy = false;
	public AiSessionService(String name) {
		super(name);
	}

	protected AiSessionService(Parcel in) {
		super(in);
	}

	/**
	 * Runs on a pool thread. pnn is loaded first, then each listed model in order is checked as
	 * installed and then loaded. The first name that fails is returned in a SO_NOT_READY status,
	 * and no session is created.
	 */
	public AiResponse<AiReleasable> checkAndCreateSession(final Context context, final SessionInitParam param, List<String> filteredList) {
		if (!AiSoManager.loadPnn(context)) {
			return AiResponse.ofStatus(new AiStatus(StatusCode.SO_NOT_READY, "pnn"));
		}
		// A null list skips the per-model checks, so only pnn is needed.
		if (filteredList != null) {
			final SoLoader instance = SoLoader.getInstance();
			for (String model: filteredList) {
				if (!instance.isInstalled(context, model)) {
					return AiResponse.ofStatus(new AiStatus(StatusCode.SO_NOT_READY, model));
				}
				if (!instance.load(model)) {
					return AiResponse.ofStatus(new AiStatus(StatusCode.SO_NOT_READY, model));
				}
			}
		}
		return AlmightyAIModelManager.createSession(getListener(), context, param);
	}

	/**
	 * Copies before removing so the caller's list is left unchanged. removeAll drops every
	 * occurrence, so [yuv, face, pnn, face] becomes [face, face].
	 */
	private List<String> filterExcluded(List<String> filteredList) {
		if (filteredList != null) {
			filteredList = new ArrayList<>(filteredList);
			filteredList.removeAll(excludedModels);
		}
		return filteredList;
	}

	@Override
	public AiTask createTask(final Context context, final SessionInitParam param, List<String> filteredList, final ResultCallback<AiResponse<AiReleasable>> callback) {
		if (isDestroy) {
			Logger2.info("Almighty.AlmightyAiService", "createSession, isDestroy");
			// The callback runs at once on the caller's thread and null is returned in place of a
			// task.
			callback.callback(AiResponse.ofCode(StatusCode.PLUGIN_AI_NOT_START));
			return null;
		}
		final List<String> filtered = filterExcluded(filteredList);
		if (param.isReady()) {
			// A delay of 0 ms means the job runs as soon as a pool thread is free. The callback
			// fires on that pool thread.
			Future task = ThreadPoolManager.getInstance().scheduleGroupRunnable(
					ThreadBiz.Almighty,
					"Almighty#CreateAiSession",
					new Runnable() {
						@Override
						public void run() {
							final AiResponse<AiReleasable> response = checkAndCreateSession(context, param, filtered);
							callback.callback(response);
						}
					},
					0,
					TimeUnit.MILLISECONDS);
			return new AiTask() {
				@Override
				public void start() {
					// cancel(false) stops the job only if it has not started yet; a running job is
					// not interrupted.
					try {
						task.cancel(false);
					} catch (Exception e) {
						Logger2.info("Almighty.AlmightyAiService", "createAiSession dispose", e);
					}
				}

				@Override
				public boolean isActive() {
					// True once the job has finished or been cancelled.
					return task.isDone();
				}
			};
		} else {
			// The InitTask itself is returned as the caller's task handle.
			InitTask initTask = new InitTask();
			final AlmightyAiReporter.DownloadReport downloadReport = new AlmightyAiReporter.DownloadReport();
			// The report goes to startInit. Its errorMsg is filled in from the response status in
			// handleResponse before it is sent.
			downloadReport.type = 0;
			initTask.startInit(context, param, true, filtered, downloadReport, new ResultCallback<AiResponse<AiReleasable>>() {
				@Override
				public void callback(AiResponse<AiReleasable> aiResponse) {
					handleResponse(aiResponse);
				}

				@Override
				public void onComplete() {
					callback.onComplete();
				}

				// The caller gets the response first, before the report and any follow-up
				// download.
				public void handleResponse(AiResponse<AiReleasable> response) {
					callback.callback(response);
					final AiStatus status = response.getStatus();
					downloadReport.errorMsg = status.msg;
					AlmightyAiReporter.reportDownload(downloadReport);

					// trigger a low-priority download of the model
					if (downloadReport.downloadComponent == 0) {
						// Rebuilds the request with only the model id, minimum version, scene,
						// mode and component name, at LOW priority. The download result is
						// received but not acted on.
						SessionInitParam pnnParam = SessionInitParam.create(
								param.getModelId(), param.getMinVersion(),
								null, null, param.getScene(), param.getMode(),
								null, null, Priority.LOW);
						pnnParam.setComponentName(param.getComponentName());
						AiResourceHelper.downloadModel(pnnParam, null, new AiCallback<Integer>() {
							@Override
							public void callback(Integer integer) {
								handleResult(integer);
							}

							@Override
							public void onComplete() {

							}

							public void handleResult(Integer result) {

							}
						});
					}
				}
			});
			return initTask;
		}
	}
}

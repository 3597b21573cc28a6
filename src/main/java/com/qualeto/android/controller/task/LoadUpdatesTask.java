/*
 * Loads the update entries for the selected update type from "update/get" and caches them in a
 * file under "updates/" named after the type. Before each request, a time value for the action
 * type is added as "m" and the type's value as "gn". Results go into the shared adapter. For any
 * action other than MORE, the adapter is set on the list again and scrolled to the top.
 * execute(ActionType) does nothing until a type item has been set.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.controller.adapter.BaseUpdateInfosAdapter;
import com.qualeto.android.model.domain.ActionType;
import com.qualeto.android.model.domain.UpdateTypeItem;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import org.codehaus.jackson.JsonNode;

public class LoadUpdatesTask extends AbstractLoadUpdatesTask {

	private UpdateTypeItem currentUpdateTypeItem;

	public LoadUpdatesTask(Context context, XListView updateInfoListView) {
		super(context, "update/get", updateInfoListView, true);
	}

	@Override
	protected void onPreExecute() throws Exception {

		super.onPreExecute();

		// Both params depend on fields set by execute, so they are added per request rather than
		// once in the constructor.
		addParam("m", getActionTimeInMs(type));
		addParam("gn", currentUpdateTypeItem.getValue());
	}

	@Override
	public String getFilename() {
		return Utils.filePath("updates/", currentUpdateTypeItem.getName());
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {

		super.onSuccess(result);

		updateUpdateInfosAdapter(updatesData);

		// A MORE load only updates the adapter's data, so the list is not reset or scrolled.
		if (type != ActionType.MORE) {
			updateInfoListView.setAdapter(updateInfosAdapter);
			updateInfoListView.setSelection(0);
		}
	}

	public void execute(UpdateTypeItem currentUpdateTypeItem, ActionType type) {
		this.currentUpdateTypeItem = currentUpdateTypeItem;
		this.type = type;
		execute();
	}

	@Override
	public void execute(ActionType type) {
		// Without a selected type, there is no "gn" value or cache filename, so the request is
		// skipped.
		if (currentUpdateTypeItem != null) {
			execute(currentUpdateTypeItem, type);
		}
	}

	public void setCurrentUpdateTypeItem(UpdateTypeItem currentUpdateTypeItem) {
		// Only stores the type; no load starts until an execute call.
		this.currentUpdateTypeItem = currentUpdateTypeItem;
	}

	public void updateUpdateInfosAdapter(final BaseUpdateInfosAdapter.UpdatesData updatesData) {
		updateInfosAdapter.setUpdatesData(updatesData);
	}

}

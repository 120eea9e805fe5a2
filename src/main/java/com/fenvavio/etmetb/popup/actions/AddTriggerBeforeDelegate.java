/*
 * Ruler context-menu delegate whose createAction builds an AddTriggerAction for the editor and its
 * vertical ruler, using trigger type TRIGGER_BEFORE, and stores the ruler info in fRulerInfo.
 */
package com.fenvavio.etmetb.popup.actions;

import com.fenvavio.etmetb.easyEtb.actions.AddTriggerAction;
import com.fenvavio.etmetb.manager.EtmEtbManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

public class AddTriggerBeforeDelegate extends AbstractRulerActionDelegate
{

	IVerticalRulerInfo fRulerInfo;

	@Override
	protected IAction createAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		fRulerInfo = rulerInfo;
		return new AddTriggerAction(editor, rulerInfo, EtmEtbManager.TriggerTypes.TRIGGER_BEFORE);
	}

}

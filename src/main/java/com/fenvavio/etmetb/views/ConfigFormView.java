/*
 * Provides an Eclipse view that lays out a scrolled form with four sections: trace events, stall,
 * start/stop block and watchpoint comparators. Each section is built by its own form item on the
 * shared toolkit. setConfigureEtm can be called at any time and fills the resource list with
 * matching display names plus a trailing "(none)" entry. The toolkit lives as long as the view and
 * is disposed with it.
 */
package com.fenvavio.etmetb.views;

import com.fenvavio.etmetb.configure.ConfigureETM;
import com.fenvavio.etmetb.constants.resources.ResourceIdentifier;
import com.fenvavio.etmetb.views.form.EventSection;
import com.fenvavio.etmetb.views.form.StallFormItem;
import com.fenvavio.etmetb.views.form.StartStopFormItem;
import com.fenvavio.etmetb.views.form.WatchPointFormItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.ColumnLayout;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.ViewPart;

//------------------------------------------------------------------------------
/**
 * A custom view for ETB editing configuration
 *
 *
 */
public class ConfigFormView extends ViewPart {
//------------------------------------------------------------------------------

  /**
   * The ID of the view.
   */
  public static final String ID = "com.fenvavio.etmetb.views.ConfigFormView"; //$NON-NLS-1$

  /**
   * Display.getCurrent is null off the UI thread, so the view must be constructed on the UI
   * thread.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

  private ConfigureETM configureETM;


  /**
   * A shared zero-length array used while no ConfigureETM is set, so the field is never null.
   */
  private static final ResourceIdentifier[] EMPTY_RESOURCES = new ResourceIdentifier[0];

  /**
   * The supported resources of the current ConfigureETM, in the same order as resourceStrings.
   */
  ResourceIdentifier[] resources = EMPTY_RESOURCES;

  /**
   * A shared zero-length array used while no ConfigureETM is set, so resourceStrings is never
   * null.
   */
  private static final String[] EMPTY_STRING_ARRAY = new String[0];

  /**
   * Holds the display names matching resources by index, followed by one "(none)" entry, so its
   * length is resources.length + 1 while a configuration is set. It is empty otherwise.
   */
  String[] resourceStrings = EMPTY_STRING_ARRAY;

  /**
   * The constructor.
   */
  public ConfigFormView() {
  }

  /**
   * This is a callback that will allow us to create the form and initialize
   * it.
   */
  @Override
  public void createPartControl(Composite parent) {
    parent.setLayout(new FillLayout(SWT.HORIZONTAL));
    // form is the ancestor
    final ScrolledForm form = toolkit.createScrolledForm(parent);
    // Has the toolkit paint flat borders for the controls in the form.
    toolkit.paintBordersFor(form);
    form.setText("Configure");

    // create body layout
    form.getBody ().setLayout(new ColumnLayout());



    {// create trace options section

      EventSection eventSection = new EventSection(null,this.toolkit,null);

      eventSection.create(form.getBody(),"Enable trace");

    }

    {// Stall

      StallFormItem stallSection = new StallFormItem(toolkit);

      stallSection.create(form.getBody(),"Stall");

    }

    {// Start stop

      StartStopFormItem startstopSection = new StartStopFormItem(toolkit);

      startstopSection.create(form.getBody(),"Start Stop block");

    }

    {// Watchpoint

      WatchPointFormItem watchPointSection = new WatchPointFormItem(toolkit);

      watchPointSection.create(form.getBody(),"Watchpoint comparators");

    }


    createActions();
    initializeToolBar ();
    initializeMenu ();

  }

  @Override
  public void dispose() {
    // do not forget to free OS resources
    toolkit.dispose();
    // The toolkit is disposed before the superclass tears down the part.
    super.dispose();
  }

  /**
   * Create the actions.
   */
  private void createActions() {
    // Create the actions
  }

  /**
   * Initialize the toolbar.
   */
  private void initializeToolBar() {
    getViewSite().getActionBars().getToolBarManager();
  }

  /**
   * Initialize the menu.
   */
  private void initializeMenu() {
    getViewSite().getActionBars().getMenuManager();
  }

  @Override
  public void setFocus() {
  }

  /**
   * Replaces both arrays together so they stay aligned, and null resets both to empty. The form
   * built in createPartControl is not rebuilt here.
   */
  public void setConfigureEtm(ConfigureETM configureETM) {
    this.configureETM = configureETM;
    if(configureETM != null) {

      this.resources = configureETM.getSupportedResources();
      // Example: three supported resources give four strings, with indexes 0 to 2 for their names
      // and index 3 for "(none)".
      this.resourceStrings = new String[this.resources.length + 1];
      for(int id = 0; id < this.resources.length; ++id) {
        this.resourceStrings[id] = this.resources[id].getDisplayName();
      }
      {
        // The last slot has no matching entry in resources.
        this.resourceStrings[this.resources.length] = "(none)";
      }
    } else {
      this.resources = EMPTY_RESOURCES;
      this.resourceStrings = EMPTY_STRING_ARRAY;
    }

  }
}

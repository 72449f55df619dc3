// Stand-in for ZK EE's Chosenbox, built from ZK CE components: shows the selected items of its model
// (rendered by the ItemRenderer) with a button to remove each, and a search field that asks the model's
// ListSubModel and adds the chosen item to the model and its selection.
package org.zkoss.zkmax.zul;

import java.util.ArrayList;

import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Div;
import org.zkoss.zul.ItemRenderer;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.ListSubModel;
import org.zkoss.zul.Textbox;

public class Chosenbox extends Div {

  private static final long serialVersionUID = 1L;

  private final Div           selected = new Div();
  private final Textbox       search   = new Textbox();
  private final Div           results  = new Div();
  private ItemRenderer<Object> itemRenderer;
  private ListModelList<Object> model;

  public Chosenbox() {
    this.setSclass("chosenbox");
    this.appendChild(this.selected);
    this.appendChild(this.search);
    this.appendChild(this.results);
    this.search.setPlaceholder("...");
    this.search.addEventListener(Events.ON_CHANGING, event -> this.showResults(((InputEvent) event).getValue()));
  }

  @SuppressWarnings("unchecked")
  public void setItemRenderer(final ItemRenderer<?> itemRenderer) {
    this.itemRenderer = (ItemRenderer<Object>) itemRenderer;
    this.render();
  }

  @SuppressWarnings("unchecked")
  public void setModel(final ListModel<?> model) {
    // This stub accepts only a ListModelList and fails with a ClassCastException on any other
    // model, while ZK EE's Chosenbox takes any ListModel that implements Selectable.
    this.model = (ListModelList<Object>) model;
    this.render();
  }

  public ListModel<?> getModel() {
    return this.model;
  }

  private void render() {
    this.selected.getChildren().clear();
    if (this.model == null || this.itemRenderer == null) {
      return;
    }
    for (final Object item : new ArrayList<>(this.model.getSelection())) {
      final Button remove = new Button(this.label(item) + " \u00d7");
      remove.setSclass("chosenbox-item");
      remove.addEventListener(Events.ON_CLICK, event -> {
        this.model.removeFromSelection(item);
        this.render();
      });
      this.selected.appendChild(remove);
    }
  }

  private void showResults(final String text) {
    this.results.getChildren().clear();
    final ListModel<Object> found = ((ListSubModel<Object>) (ListSubModel<?>) this.model).getSubModel(text, 10);
    for (int i = 0; i < found.getSize(); i++) {
      final Object item = found.getElementAt(i);
      final Button choose = new Button(this.label(item));
      choose.setSclass("chosenbox-result");
      choose.addEventListener(Events.ON_CLICK, event -> {
        if (!this.model.contains(item)) {
          this.model.add(item);
        }
        this.model.addToSelection(item);
        this.search.setValue("");
        this.results.getChildren().clear();
        this.render();
      });
      this.results.appendChild(choose);
    }
  }

  private String label(final Object item) {
    try {
      return this.itemRenderer.render(this, item, this.model.indexOf(item));
    } catch (final Exception e) {
      throw new UiException(e);
    }
  }
}

/*
 * Exposes a float property on a ViewGroup that stands for its children's alpha: set stores the
 * value in a view tag and applies it to each current child, and get reads that tag back, giving 1
 * when nothing is stored.
 */
package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import com.mdprime.ottgold.R;

import app.focus.Strings;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

  public static final Property<ViewGroup, Float> CHILDREN_ALPHA =
      new ChildrenAlphaProperty(Strings.text(""));

  public ChildrenAlphaProperty(String name) {
    super(Float.class, name);
  }

  @Override
  public Float get(ViewGroup viewGroup) {
    Float childrenAlpha = (Float) viewGroup.getTag(R.id.mtrl_internal_children_alpha_tag);
    return childrenAlpha != null ? childrenAlpha : 1f;
  }

  @Override
  public void set(ViewGroup viewGroup, Float alpha) {
    float value = alpha;
    viewGroup.setTag(R.id.mtrl_internal_children_alpha_tag, value);
    // Only children present at this moment are updated; a child added later keeps its own alpha
    // until the next set.
    int count = viewGroup.getChildCount();
    for (int i = 0; i < count; i++) {
      viewGroup.getChildAt(i).setAlpha(alpha);
    }
  }
}

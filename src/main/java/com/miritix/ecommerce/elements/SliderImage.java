package com.miritix.ecommerce.elements;

/**
 * Plain holder for one slider page. The second and third values hold different keys depending on
 * the caller (id_item and id_document, id_item and code, sequence and id_item). imageUrl is a
 * path relative to the server's url_resource.
 */
public class SliderImage {
    String id;
    String idItem;
    String code;
    String name;
    String note;
    String imageUrl;
    String linkUrl;
    String link;
    /**
     * A scale type name understood by utilities/view/ImageView.setScaleType. Null keeps the view's
     * own scale type.
     */
    String typeScale;
    /**
     * Nothing sets it, so it stays null.
     */
    String stringJson;
    /**
     * Null when a click on the page should do nothing.
     */
    OnSliderActions actions;

    public interface OnSliderActions {
        void OnItemClicked(String link, String linkUrl);
    }

    public SliderImage(String id, String idItem, String code, String name, String note, String imageUrl, String linkUrl) {
        this.id = id;
        this.idItem = idItem;
        this.code = code;
        this.name = name;
        this.note = note;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTypeScale() {
        return typeScale;
    }

    public void setTypeScale(String typeScale) {
        this.typeScale = typeScale;
    }

    public String getStringJson() {
        return stringJson;
    }

    public OnSliderActions getActions() {
        return actions;
    }

    public void setActions(OnSliderActions actions) {
        this.actions = actions;
    }
}

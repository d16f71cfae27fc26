package cn.allezo.meet.album.view;

/**
 * 分组头适配器：getHeaderId 相同的项共用一个头
 */
public interface StickyGridHeadersSimpleAdapter extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter {
}

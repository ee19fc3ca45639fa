package com.pelnezo.ivms8700.messages;

import com.framework.base.BaseView;
import com.pelnezo.ivms8700.messages.bean.Message;

import java.util.List;

/**
 * Pairs the message list view (MessageCentreActivity) and its presenter (MessageListPresenter).
 */
public interface MessageContract {

    interface MessageView extends BaseView<MessagePresenter> {

        void showMessages(List<Message> messages);

        void appendMessages(List<Message> messages);

        /** The presenter calls this when a load fails. */
        void showLoading();

        /** The presenter calls this when a load brings no rows. */
        void showError();
    }

    interface MessagePresenter {

        void init();

        void loadPage(int pageNo, int numPerPage, int type, String keyword);

        void loadNextPage(int pageNo, int numPerPage, int type, String keyword);
    }
}

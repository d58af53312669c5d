/*
 * Shows a list of EONotification objects in a RecyclerView, with one inflated row per item showing
 * its title and body. The adapter keeps the caller's list reference rather than a copy, so item
 * count and binding both read that list, and later changes to it need a notify call before rows
 * refresh. The view holder finds the two text views once, so that binding only sets text.
 */
package com.zentatro.eventowlapp.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentatro.eventowlapp.R;

import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {

    private List<EONotification> notifications;
    private LayoutInflater inflater;

    public NotificationsAdapter(Context context, List<EONotification> notifications) {
        inflater = LayoutInflater.from(context);
        this.notifications = notifications;
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so that the row's layout params are resolved.
        View view = inflater.inflate(R.layout.notification_list_item, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        // RecyclerView supplies a position below getItemCount, which is the list size.
        EONotification notification = notifications.get(position);
        holder.title.setText(notification.getTitle());
        holder.body.setText(notification.getBody());
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    static class NotificationViewHolder extends RecyclerView.ViewHolder {

        View root;
        TextView title, body;

        NotificationViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.title = itemView.findViewById(R.id.notification_title);
            this.body = itemView.findViewById(R.id.notification_body);
        }
    }
}

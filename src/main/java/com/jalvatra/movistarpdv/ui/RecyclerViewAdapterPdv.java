/*
 * Binds a JSON array of points of sale to list rows and lets the list be narrowed by manager and
 * supervisor IDs. The constructor shows the caller's array directly and keeps a second array with
 * the same items as the full list; filter rebuilds the shown list from that full list and
 * refreshes the view. Each row shows the name, the manager and a status icon. It also has one
 * button that starts navigation to the point's coordinates and another that opens InfoPdvActivity
 * with the point's JSON.
 */
package com.jalvatra.movistarpdv.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvatra.movistarpdv.InfoPdvActivity;
import com.jalvatra.movistarpdv.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecyclerViewAdapterPdv extends RecyclerView.Adapter<RecyclerViewAdapterPdv.ViewHolder>
{
    /**
     * Rows currently shown; at first this is the caller's own array, and each filter call replaces
     * it with a new one.
     */
    private JSONArray puntosVenta;
    /**
     * Unfiltered source for filter, holding the same JSONObject instances as the input, so a
     * change to an item shows in both lists.
     */
    private JSONArray listaFull;

    private Context context;
    private Activity activity;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView nombre;
        private ImageView btnIr;
        private ImageView btnVer;
        private TextView distancia;
        private TextView gestor;
        private ImageView estado;

        public ViewHolder(View itemView) {
            super(itemView);

            nombre    = itemView.findViewById(R.id.nombre_pdv);
            btnIr     = itemView.findViewById(R.id.btn_layout_ir_pdv);
            btnVer    = itemView.findViewById(R.id.btn_layout_ver_pdv);
            distancia = itemView.findViewById(R.id.distancia_pdv);
            gestor    = itemView.findViewById(R.id.nombre_gestor);
            estado    = itemView.findViewById(R.id.indic_pdv_estado);

        }

        /**
         * Hides the name and both buttons, leaving the manager, distance and status views as they
         * are.
         */
        public void desaparecer()
        {
            nombre.setVisibility(View.GONE);
            btnVer.setVisibility(View.GONE);
            btnIr.setVisibility(View.GONE);
        }
    }

    /**
     * The array is used as is, not copied, so changes the caller makes to it show in the list
     * until the first filter call.
     */
    public RecyclerViewAdapterPdv(Context context, JSONArray ptosVenta) {
        this.puntosVenta = ptosVenta;
        try {
            this.listaFull = getCopy(ptosVenta);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.context = context;
    }

    /**
     * Same as the two-argument constructor, but also keeps the activity.
     */
    public RecyclerViewAdapterPdv(Context context, Activity activity, JSONArray ptosVenta) {
        this.puntosVenta = ptosVenta;
        try {
            this.listaFull = getCopy(ptosVenta);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.context = context;
        this.activity = activity;
    }



    @Override
    public RecyclerViewAdapterPdv.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdv_view_layout,parent,false);
        return new RecyclerViewAdapterPdv.ViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try{
            // If the element at this position is not a JSONObject, the exception skips all binding
            // for the row, listeners included.
            JSONObject pdv = (this.puntosVenta.getJSONObject(position));

            // optString keeps a missing name or manager field from aborting the bind.
            holder.nombre.setText(pdv.optString("Nombre"));
            holder.gestor.setText(pdv.optString("GestorPDV"));

            holder.btnIr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // getDouble throws when Lat or Lon is missing or not numeric, so
                        // navigation is skipped and only a stack trace is printed.
                        double lat = pdv.getDouble("Lat");
                        double lon = pdv.getDouble("Lon");
                        openWazeURL(lat,lon);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.btnVer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // Only opens the point of sale if it has coordinates
                        pdv.getDouble("Lat");
                        pdv.getDouble("Lon");
                        verPdv(pdv);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


                // The distance view is hidden on every row.
                holder.distancia.setVisibility(View.GONE);

                // Estado 0 or missing shows the inactive icon; any other value shows the active
                // one.
                int estadoPdv = pdv.optInt("Estado");
                if(estadoPdv == 0)
                {
                    holder.estado.setImageResource(R.drawable.indic_inactivo);
                }
                else
                {
                    holder.estado.setImageResource(R.drawable.btn_oprdractivado);
                }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a new array that holds the same JSONObject references. Filtering or replacing the
     * copy leaves the source array intact, but the items themselves are shared. Throws if any
     * element is not a JSONObject.
     */
    private JSONArray getCopy(JSONArray arrayOrigen) throws JSONException {

        JSONArray cp = new JSONArray();
        for(int i = 0; i < arrayOrigen.length(); i++)
        {
            cp.put(arrayOrigen.getJSONObject(i));
        }
        return cp;
    }

    /**
     * Zero means no filter for that ID. With gestor 0 and superV 5, items whose Supervisor is 5
     * are kept. With gestor 3 and superV 5, only items with both Gestor 3 and Supervisor 5 are
     * kept. With both at 0, every item is restored.
     */
    public void filter(int gestor, int superV) throws JSONException {

        // A fresh array is assigned first, so matches never pile onto the previous result.
        puntosVenta = new JSONArray();

        Log.e("-DEBUG- filter", " Gestor = " + gestor + " Supervisor = " + superV);

        // Ningún filtro aplicado o filtro nulo, se eliminan los filtros.
        if(gestor == 0 && superV == 0)
        {
            puntosVenta = getCopy(listaFull);
        }
        else
        {

            for(int i = 0; i < listaFull.length(); i++)
            {
                JSONObject item = listaFull.getJSONObject(i);

                if( (superV != 0) && (gestor != 0))
                {
                    if( (item.getInt("Supervisor") == superV) &&
                            (item.getInt("Gestor") == gestor))
                        puntosVenta.put(item);
                }
                else
                {
                    if(gestor == 0)
                    {
                        if(item.getInt("Supervisor") == superV)
                            puntosVenta.put(item);

                    }
                    else if(gestor != 0)
                    {
                        if(item.getInt("Gestor") == gestor)
                            puntosVenta.put(item);
                    }
                }
            }
        }

        // Every row is refreshed because the shown list was replaced as a whole.
        notifyDataSetChanged();
    }


    /**
     * Joins the coordinates with an encoded comma, so 40.4 and -3.7 give ll=40.4%2C-3.7. If no
     * installed app handles that link, the catch opens the store page for the navigation app
     * instead.
     */
    public void openWazeURL(Double lat, Double lon)
    {
        try
        {
            String url = "https://www.waze.com/ul?ll=" + lat + "%2C" + lon + "&navigate=yes&zoom=17";
            Intent wazeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(wazeIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            context.startActivity(i);
        }
    }

    /**
     * The point travels as a JSON string under the PDV extra, not as an object.
     */
    public void verPdv(JSONObject pdv)
    {
        Intent intent = new Intent(context, InfoPdvActivity.class);
        intent.putExtra("PDV", pdv.toString());
        context.startActivity(intent);
    }



    @Override
    public int getItemCount()
    {

        // Counts the filtered list, so the row count follows the last filter call.
        return puntosVenta.length();
    }


}

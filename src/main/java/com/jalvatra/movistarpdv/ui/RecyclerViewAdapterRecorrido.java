/*
 * Shows the points of a route as list rows, each with one line of text and a button that opens
 * InfoPdvActivity with that point's JSON. The text and its colour come from the Tipo field: 1 is
 * the start in green, 2 a visit in black and 3 the end in red. Visit and end rows also show the
 * Recorrido value in km. The constructor shows the caller's array directly and keeps a copy
 * holding the same items.
 */
package com.jalvatra.movistarpdv.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

public class RecyclerViewAdapterRecorrido extends RecyclerView.Adapter<RecyclerViewAdapterRecorrido.ViewHolder>
{
    private JSONArray recorrido;
    private JSONArray listaFull;

    private Context context;
    private Activity activity;
    private static int INICIO_RECORRIDO = 1;
    private static int FIN_RECORRIDO = 2;
    private static int NORMAL_RECORRIDO = 3;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView texto;
        private ImageView btnVer;
        private int tipo;

        public ViewHolder(View itemView) {
            super(itemView);

            this.btnVer = itemView.findViewById(R.id.btn_layout_ver_recorrido);
            this.texto  = itemView.findViewById(R.id.nombre_pdv);
        }

        /**
         * Hides only the view button, leaving the text in place.
         */
        public void desaparecer()
        {

            btnVer.setVisibility(View.GONE);
        }
    }

    /**
     * The array is shown as is, and a copy holding the same items is kept alongside it.
     */
    public RecyclerViewAdapterRecorrido(Context context, JSONArray recorrido) {
        this.recorrido = recorrido;
        try {
            this.listaFull = getCopy(recorrido);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.context = context;
    }

    public RecyclerViewAdapterRecorrido(Context context, Activity activity, JSONArray recorrido) {
        this.recorrido = recorrido;
        try {
            this.listaFull = getCopy(recorrido);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.context = context;
        this.activity = activity;
    }



    @Override
    public RecyclerViewAdapterRecorrido.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.punto_recorrido_layout,parent,false);
        return new RecyclerViewAdapterRecorrido.ViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try{
            JSONObject punto = (this.recorrido.getJSONObject(position));

            // Tipo, Hora and Recorrido are all required: if any is missing or of the wrong type,
            // the whole bind for the row is skipped, click listener included.
            int tipo = punto.getInt("Tipo");

            String hora = punto.getString("Hora");
            double km = punto.getDouble("Recorrido");

            // Tipo 2 with Hora "08:30" and Recorrido 3.5 gives " - Visita: 08:30 - Recorrido:
            // 3.5km" in black. Any Tipo other than 1 to 3 leaves the text and colour this holder
            // already had.
            switch (tipo)
            {
                case 1:
                    holder.texto.setText(" - INICIO: " + hora);
                    holder.texto.setTextColor(Color.GREEN);
                    break;
                case 2:
                    holder.texto.setText( " - Visita: " + hora + " - Recorrido: " + km + "km");
                    holder.texto.setTextColor(Color.BLACK);
                    break;
                case 3:
                    holder.texto.setText( " - FIN: " + hora + " - Recorrido: " + km + "km");
                    holder.texto.setTextColor(Color.RED);
                    break;
            }


            holder.btnVer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // Lat and Lon are read only as a check: if either is missing or not
                        // numeric, the exception stops verPdv from being called.
                        double lat = punto.getDouble("Lat");
                        double lon = punto.getDouble("Lon");
                        verPdv(punto);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies the references into a new array and throws if any element is not a JSONObject.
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
     * Sends the route point under the PDV extra, the same key the point-of-sale adapter uses for
     * InfoPdvActivity.
     */
    public void verPdv(JSONObject producto)
    {
        Intent intent = new Intent(context, InfoPdvActivity.class);
        intent.putExtra("PDV", producto.toString());
        context.startActivity(intent);
    }



    @Override
    public int getItemCount()
    {
        // The row count is always the full length of the array given to the constructor.
        return recorrido.length();
    }


}

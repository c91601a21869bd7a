package com.free.vpn.shoora.main.turnable

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.free.fast.swift.vpn.status.R
import com.free.vpn.library.base.BaseActivity
import com.norderel.feature.turntable.viewmodel.TurntableViewModel
import sdk.turntable.Turntable
import sdk.turntable.model.Product

/**
 * 积分兑换: the wheel's products (VIP connections), each bought with credits through the
 * turntable delegate.
 */
class ProductActivity : BaseActivity(R.layout.fragment_redeem) {

    private val viewModel by simpleLazy { ViewModelProvider(this).get(TurntableViewModel::class.java) }
    private var products: List<Product> = emptyList()

    override fun initViews() {
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // With no delegate, the list is empty and the screen shows no products.
        products = Turntable.delegate?.products ?: emptyList()
        findViewById<RecyclerView>(R.id.products_list).apply {
            layoutManager = LinearLayoutManager(this@ProductActivity)
            adapter = ProductAdapter()
        }
    }

    override fun initModels() {
        viewModel.creditsLiveData.observe(this, Observer {
            // Runs on every credits change, so the balance on screen follows the view model.
            findViewById<TextView>(R.id.tv_credits).text = it.toString()
        })
    }

    private fun onRedeemClick(product: Product) {
        // An unset balance counts as 0, so nothing can be redeemed until credits have a value.
        if ((viewModel.creditsLiveData.value ?: 0) < product.price) {
            Toast.makeText(this, R.string.redeem_failed_content, Toast.LENGTH_SHORT).show()
            return
        }
        Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_redeem_confirm)
            // The transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            findViewById<TextView>(R.id.tv_content).text =
                getString(R.string.redeem_confirm_content, product.price, product.title)
            findViewById<View>(R.id.btn_cancel).setOnClickListener { dismiss() }
            findViewById<View>(R.id.btn_action).setOnClickListener {
                // The dialog is dismissed before redeeming, so it is gone whatever redeem does.
                dismiss()
                redeem(product)
            }
        }.show()
    }

    private fun redeem(product: Product) {
        // Without a delegate, nothing is charged.
        val delegate = Turntable.delegate ?: return
        // Credits are deducted here, before the delegate's callback runs. The callback only
        // refreshes the list and shows the toast.
        viewModel.addCredits(-product.price)
        delegate.redeemProduct(products, product) {
            // The delegate hands back the new product list, which replaces the one the adapter
            // reads.
            products = it
            findViewById<RecyclerView>(R.id.products_list).adapter?.notifyDataSetChanged()
            Toast.makeText(this, R.string.redeem_vip_success, Toast.LENGTH_SHORT).show()
        }
    }

    private inner class ProductAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The adapter reads the activity's current list, so replacing products and notifying is
         * enough to refresh.
         */
        override fun getItemCount() = products.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_redeem_product, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val product = products[position]
            holder.itemView.findViewById<ImageView>(R.id.img_icon).setImageResource(product.icon)
            holder.itemView.findViewById<TextView>(R.id.product_title).text = product.title
            holder.itemView.findViewById<TextView>(R.id.product_price).text = product.price.toString()
            // The row captures its own product, and the balance check runs at tap time, not at
            // bind time.
            holder.itemView.findViewById<View>(R.id.btn_redeem).setOnClickListener { onRedeemClick(product) }
        }
    }
}
